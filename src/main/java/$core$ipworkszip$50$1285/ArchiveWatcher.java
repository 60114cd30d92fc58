package $core$ipworkszip$50$1285;

public interface ArchiveWatcher extends ArchiveObserver {

}

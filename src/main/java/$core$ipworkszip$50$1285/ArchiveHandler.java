package $core$ipworkszip$50$1285;

/**
 * Listener that receives the events fired by an archive component.
 */
public interface ArchiveHandler extends ArchiveObserver {

}

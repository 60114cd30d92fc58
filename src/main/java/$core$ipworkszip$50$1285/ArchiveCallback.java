package $core$ipworkszip$50$1285;

/**
 * Listener that receives the events fired by a zip component.
 */
public interface ArchiveCallback extends ArchiveObserver {

}

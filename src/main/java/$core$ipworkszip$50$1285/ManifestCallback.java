package $core$ipworkszip$50$1285;

/**
 * Listener that receives the events fired by a jar component.
 */
public interface ManifestCallback extends ArchiveObserver {

}

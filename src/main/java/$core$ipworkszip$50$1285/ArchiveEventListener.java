/*
 * Declares a listener type that adds nothing to the ArchiveObserver events it inherits.
 */
package $core$ipworkszip$50$1285;

public interface ArchiveEventListener extends ArchiveObserver {

}

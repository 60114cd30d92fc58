/*
 * Receives progress as a processed count and a percentage.
 */
package $core$ipworkszip$50$1285;

public interface ProgressListener {
	void onProgress(int processed, int percent);
}

package $core$ipworkszip$50$1285;

public interface ProgressListener {
	void onProgress(int total, int current);
}

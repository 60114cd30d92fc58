package $core$ipworkszip$50$1285;

/**
 * The events that a component reports: data and progress, overwrite questions, errors, and the
 * start and end of each entry.
 */
public interface ArchiveObserver {

	void fireProgress(byte[] data, String name, int processed, int percent);

	void fireOverwrite(String[] files, boolean[] overwrites);

	void fireError(String description, int errorCode, String entry);

	void fireBeginFile(int fileIndex);

	void fireEndFile(int fileIndex);
}

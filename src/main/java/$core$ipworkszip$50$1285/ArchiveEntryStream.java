package $core$ipworkszip$50$1285;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The data of one entry: size bytes from offset of an open archive. Each read seeks first, so
 * other readers of the same file do not disturb it.
 */
public class ArchiveEntryStream extends InputStream {

	private RandomAccessFile file;
	private long position;
	private long remaining;

	public ArchiveEntryStream(RandomAccessFile file, long offset, long size) {
		this.file = file;
		this.position = offset;
		this.remaining = size;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		file.seek(position);
		int n = file.read(b, off, (int) Math.min(len, remaining));
		if (n > 0) {
			position += n;
			remaining -= n;
		}
		return n;
	}
}

/*
 * Destination for compressed bytes, with single-byte and array writes, flushing and closing.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;

public interface CompressedSink {

	void write( byte b[], int position, int count ) throws IOException;
	void write( int b ) throws IOException;
	void flush() throws IOException;
	void close() throws IOException;
	boolean isFull() throws IOException;
	void discard() throws IOException;
	boolean isOpen();
	void begin() throws IOException;
}

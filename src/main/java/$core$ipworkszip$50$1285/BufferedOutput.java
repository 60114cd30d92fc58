/*
 * A sink that sends every byte both to an optional OutputStream and to an optional Archivable
 * listener, skipping either one when it is null. Single bytes gather in a 1000-byte buffer. Array
 * writes, flush and close drain that buffer first, so the bytes keep the order in which they were
 * written.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;
import java.io.OutputStream;

public class BufferedOutput implements CompressedSink {

	private OutputStream out;
	private Archivable listener;

	public boolean isOpen() {
		return true;
	}
	public void begin() {}

	public byte buffer[] = new byte[1000];
	public int count = 0;

	public BufferedOutput( OutputStream out, Archivable listener ) {
		this.out = out;
		this.listener = listener;
	}

	/* Flushes any buffered bytes before writing the array. */
	public void write( byte[] array, int position, int count ) throws IOException {
		// Buffered single bytes must go out before the array; otherwise bytes written one at a
		// time would land after later data.
		if( this.count != 0 ) {
			if( out != null ) out.write( buffer, 0, this.count );
			if( listener != null ) listener.onData( buffer, 0, this.count );
			this.count = 0;
		}
		if( count == 0 ) return;
		if( out != null ) out.write( array, position, count );
		if( listener != null ) listener.onData( array, position, count );
	}

	public void write( int b ) throws IOException {
		if( count == buffer.length ) {
			if( out != null ) out.write( buffer, 0, buffer.length );
			if( listener != null ) listener.onData( buffer, 0, buffer.length );
			count = 0;
		}
		buffer[count++] = (byte) b;
	}
	public void flush() throws IOException {
		// A count of 0 only drains the buffer, so the null array is never read.
		write( null, 0, 0 );
		if( out != null ) out.flush();
	}
	public void close() throws IOException {
		write( null, 0, 0 );
		if( out != null ) out.close();
	}

	public boolean isFull() {
		return false;
	}
	public void discard() {}
}

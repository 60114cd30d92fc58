/*
 * Writes a gzip stream. writeHeader emits the magic bytes, deflate method 8, the name flag, the
 * modification time, the extra-flags and OS bytes, and an optional zero-terminated name. write
 * deflates the data while keeping a CRC32 and a byte count, and finish writes the deflate tail and
 * then the CRC and length trailer. Everything passes through one CompressedSink, so header, body
 * and trailer reach the output and the listener in order. The expected order is writeHeader,
 * write, finish, close.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.CRC32;

public class GzipOutputStream extends OutputStream
{
	private static byte[] MAGIC = { 0x1f, (byte) 0x8b };
	public long bytesWritten;
	public long modTime = 0;
	public EncryptedDeflater deflater;
	public CompressedSink sink;
	public String fileName = "";

	private CRC32 crc = new CRC32();

	/**
	 * gzip stores seconds, so milliseconds are divided by 1000; 1500 ms becomes 1.
	 */
	public void setModifiedTime( long milliseconds ) {
		modTime = milliseconds / 1000;
	}

	public GzipOutputStream( OutputStream out, /* Currently unused */ String encoding, Archivable listener ) {
		this.sink = new BufferedOutput( out, listener );
		this.deflater = new EncryptedDeflater( sink );
		this.bytesWritten = 0;
	}
	public GzipOutputStream( BufferedOutput bo, String encoding, EncryptedDeflater deflater ) {
		this.sink = bo;
		this.deflater = deflater;
		this.bytesWritten = 0;
	}

	public void setLevel( int level ) {
		deflater.setLevel( level );
	}

	public void writeHeader() throws IOException {
		sink.write( MAGIC, 0, 2 );
		sink.write( 8 );
		sink.write( fileName.equals( "" ) ? 0 : 8 );
		// A zero time is replaced with the current time at this point, so setModifiedTime must be
		// called before writeHeader.
		if( modTime == 0 ) setModifiedTime( new Date().getTime() );
		deflater.writeInt( (int) ( modTime & 0xffffffff ) );
		sink.write( 0 );
		sink.write( 0377 ); // Operating system (255)
		// getBytes uses the platform default charset; the zero terminator follows only a nonempty
		// name, which agrees with the name flag set above.
		byte[] nameBytes = fileName.getBytes();
		sink.write( nameBytes, 0, nameBytes.length );
		if( fileName.length() > 0 ) sink.write( 0 );
	}

	public void write( int b ) throws IOException {
		byte[] bb = new byte[1];
		bb[0] = (byte) b;
		write( bb, 0, 1 );
	}
	public void write( byte[] b ) throws IOException {
		write( b, 0, b.length );
	}
	public void write( byte[] b, int offset, int len ) throws IOException {
		deflater.deflate( b, offset, len );
		// The CRC and the count cover the uncompressed input, which is what the trailer records.
		crc.update( b, offset, len );
		bytesWritten += len;
	}

	public void finish() throws IOException {
		deflater.finish();
		// The trailer keeps the low 32 bits of the CRC and of the length, written little-endian
		// through writeInt.
		deflater.writeInt( (int) ( crc.getValue() & 0xffffffff ) );
		deflater.writeInt( (int) ( bytesWritten & 0xffffffff ) );
		sink.flush();
	}
	public void close() throws IOException {
		sink.close();
	}
	public void flush() throws IOException {
		sink.flush();
	}
}

/*
 * Deflates input through a Deflater and writes each output block to a CompressedSink, XOR-ing
 * every byte with a StreamCipher key byte first when a key is set. deflate is called for each
 * input chunk and finish once at the end. writeShort and writeInt go straight to the sink without
 * encryption, low byte first.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;

/**
 * An empty key passes deflate output through unchanged. Otherwise cipher must be set.
 */
public class EncryptedDeflater {

	public byte[] key = new byte[0];
	public StreamCipher cipher = null;
	public byte[] buffer;
	public Deflater deflater;
	public CompressedSink sink;

	public EncryptedDeflater( CompressedSink sink ) {
		this.sink = sink;
		buffer = new byte[4096];
		deflater = new Deflater();
	}

	public void setLevel( int n ) {
		deflater.setLevel( n );
	}

	public void deflate( byte[] array, int position, int count ) throws IOException {
		deflater.setInput( array, position, count );

		int c;
		while( !deflater.needsInput() ) {
			c = deflater.deflate( buffer, 0, buffer.length );
			// Encrypt the deflated bytes when a key is set
			if( key.length > 0 ) {
				for( int i = 0; i < c; i++ ) {
					// Each byte takes its key byte first, and then its unencrypted value is passed
					// to updateKeys.
					byte b = (byte) (buffer[i] ^ cipher.nextKeyByte());
					cipher.updateKeys( buffer[i] );
					buffer[i] = b;
				}
			}
			if( c <= 0 ) break;
			sink.write( buffer, 0, c );
		}

		// Input still pending after the loop raises an IOException instead of being dropped.
		if( !deflater.needsInput() ) throw new IOException( "Failed to deflate input -- ?" );
	}

	public void finish() throws IOException {
		deflater.finish();
		int c;

		while( !( deflater.finished() ) ) {
			c = deflater.deflate( buffer, 0, buffer.length );
			if( key.length > 0 ) {
				for( int i = 0; i < c; i++ ) {
					byte b = (byte) (buffer[i] ^ cipher.nextKeyByte());
					cipher.updateKeys( buffer[i] );
					buffer[i] = b;
				}
			}
			if( c <= 0 ) break;
			sink.write( buffer, 0, c );
		}

		if( !deflater.finished() ) {
			throw new InternalArchiveException( "Unable to deflate all input." );
		}

		sink.flush();
	}

	public void close() throws IOException {
		sink.close();
	}

	/**
	 * Writes the low 16 bits, low byte first. writeInt repeats this for the high half, so
	 * 0x12345678 goes out as 78 56 34 12.
	 */
	public void writeShort( int n ) throws IOException {
		sink.write( (byte) n );
		sink.write( (byte) ( n >> 8 ) );
	}

	public void writeInt( int n ) throws IOException {
		writeShort( n );
		writeShort( n >> 16 );
	}
}

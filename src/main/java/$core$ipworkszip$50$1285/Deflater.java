package $core$ipworkszip$50$1285;

/**
 * Raw deflate data, with no zlib header, as gzip and zip store it.
 */
public class Deflater extends java.util.zip.Deflater {

	public Deflater() {
		super(DEFAULT_COMPRESSION, true);
	}

	private boolean finishing;

	public void finish() {
		finishing = true;
		super.finish();
	}

	/**
	 * A new level takes effect on the next call, which may then neither consume input nor produce
	 * output; the call is repeated while input is left or the stream is finishing, so each such
	 * call consumes input or produces output.
	 */
	public int deflate(byte[] b, int off, int len) {
		int c = super.deflate(b, off, len);
		while (c == 0 && (!needsInput() || finishing) && !finished()) {
			c = super.deflate(b, off, len);
		}
		return c;
	}
}

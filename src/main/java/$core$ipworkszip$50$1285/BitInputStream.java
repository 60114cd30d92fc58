package $core$ipworkszip$50$1285;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bits in deflate order: the lowest bit of each byte comes first. At a byte boundary it
 * also reads whole bytes. The input is read in chunks.
 */
public class BitInputStream {

  /* Bits held ahead of the read position; once peekBits has failed, all that are left. */
  public int bitCount = 0;

  /* A read error, kept since peekBits cannot throw; the input ends there. */
  public IOException error = null;

  private long bits = 0;
  private InputStream in;
  private byte[] buf = new byte[4096];
  private int pos = 0, end = 0;
  private long total = 0;

  public BitInputStream(InputStream in) {
    this.in = in;
  }

  /* The next n bits (n <= 16), first bit lowest, left unread; -1 when fewer are left. */
  public int peekBits(int n) {
    if (bitCount < n) {
      while (bitCount <= 56 && (pos < end || refill())) {
        bits |= (buf[pos++] & 0xffL) << bitCount;
        bitCount += 8;
      }
      if (bitCount < n) return -1;
    }
    return (int) bits & ((1 << n) - 1);
  }

  public void skipBits(int n) {
    bits >>>= n;
    bitCount -= n;
  }

  /* Bits consumed so far. */
  public long position() {
    return (total - end + pos) * 8 - bitCount;
  }

  /* Reads up to len (> 0) bytes at a byte boundary; -1 at the end of the input. */
  public int readBytes(byte[] b, int off, int len) {
    int n = 0;
    for (; n < len && bitCount >= 8; n++) {
      b[off + n] = (byte) bits;
      skipBits(8);
    }
    if (n < len && (pos < end || refill())) {
      int k = Math.min(len - n, end - pos);
      System.arraycopy(buf, pos, b, off + n, k);
      pos += k;
      n += k;
    }
    return n > 0 ? n : -1;
  }

  private boolean refill() {
    try {
      int n = in.read(buf, 0, buf.length);
      if (n <= 0) return false;
      pos = 0;
      end = n;
      total += n;
      return true;
    }
    catch (IOException e) {
      error = e;
      return false;
    }
  }

}

package $core$ipworkszip$50$1285;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Inflates deflate data (RFC 1951): raw, as a zip entry holds it, or a gzip member (RFC 1952)
 * once readHeader has been called. The codes are decoded through HuffmanTable.
 */
public class ArchiveInputStream extends InputStream {

  public String fileName = "";

  /* Compressed bytes read so far, the header included. */
  public int bytesConsumed = 0;

  /* The CRC-32 that close checks the data against; -1 for none. */
  public long expectedCrc = -1;

  private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27,
    31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
  private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129,
    193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
  /* The order in which the code length code lengths are stored. */
  private static final int[] CL_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2,
    14, 1, 15 };
  private static final HuffmanTable FIXED_LIT = HuffmanTable.fixedLiteral();
  private static final HuffmanTable FIXED_DIST = HuffmanTable.fixedDistance();
  private static final int MASK = (1 << 15) - 1;

  private InputStream in;
  private BitInputStream bits;
  private byte[] window = new byte[MASK + 1];
  private int wpos = 0;
  /* The current block's tables; null between blocks. */
  private HuffmanTable lit = null, dist = null;
  /* What is left of the current back-reference or stored block. */
  private int copyLen = 0, copyDist = 0, storedLeft = 0;
  private boolean lastBlock = false, ended = false, gzip = false;
  private long modTime = 0, length = 0;
  private CRC32 crc = new CRC32();

  public ArchiveInputStream(InputStream in) {
    this.in = in;
    bits = new BitInputStream(in);
  }

  /* Reads the gzip header, after which close checks the gzip trailer. */
  public void readHeader() throws IOException {
    if (headerByte() != 0x1f || headerByte() != 0x8b) {
      throw new GzipFormatException("Not in gzip format.");
    }
    if (headerByte() != 8) {
      throw new GzipFormatException("Unsupported compression method.");
    }
    int flags = headerByte();
    if ((flags & 0xe0) != 0) {
      throw new GzipFormatException("Unsupported flags.");
    }
    for (int i = 0; i < 32; i += 8) {
      modTime |= (long) headerByte() << i;
    }
    headerByte(); // extra flags
    headerByte(); // operating system
    if ((flags & 4) != 0) {
      for (int n = headerByte() | headerByte() << 8; n > 0; n--) headerByte();
    }
    if ((flags & 8) != 0) fileName = headerString();
    if ((flags & 16) != 0) headerString(); // comment
    if ((flags & 2) != 0) {
      headerByte(); // header CRC
      headerByte();
    }
    gzip = true;
    bytesConsumed = (int) (bits.position() >> 3);
  }

  /* The time from the gzip header, in milliseconds. */
  public long getModifiedTime() {
    return modTime * 1000;
  }

  public int read() throws IOException {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int start = off, end = off + len;
    while (off < end) {
      if (copyLen > 0) {
        int n = Math.min(copyLen, end - off);
        copyLen -= n;
        for (int from = wpos - copyDist; n > 0; n--, from++) {
          byte v = window[from & MASK];
          window[wpos] = v;
          wpos = (wpos + 1) & MASK;
          b[off++] = v;
        }
      }
      else if (storedLeft > 0) {
        int n = bits.readBytes(b, off, Math.min(storedLeft, end - off));
        if (n < 0) throw truncated();
        storedLeft -= n;
        for (int i = off; i < off + n; i++) {
          window[wpos] = b[i];
          wpos = (wpos + 1) & MASK;
        }
        off += n;
      }
      else if (lit != null) {
        int sym = decode(lit);
        if (sym < 256) {
          window[wpos] = (byte) sym;
          wpos = (wpos + 1) & MASK;
          b[off++] = (byte) sym;
        }
        else if (sym == 256) {
          lit = null;
        }
        else {
          sym -= 257;
          if (sym >= 29) throw new HuffmanException("Invalid length code.");
          copyLen = LENGTH_BASE[sym] + getBits(sym < 8 || sym == 28 ? 0 : (sym >> 2) - 1);
          int d = decode(dist);
          if (d >= 30) throw new HuffmanException("Invalid distance code.");
          copyDist = DIST_BASE[d] + getBits(d < 4 ? 0 : (d >> 1) - 1);
          if (copyDist > length + off - start) {
            throw new HuffmanException("Distance too far back.");
          }
        }
      }
      else if (!lastBlock) {
        readBlockHeader();
      }
      else {
        ended = true;
        break;
      }
    }
    crc.update(b, start, off - start);
    length += off - start;
    bytesConsumed = (int) ((bits.position() + 7) >> 3);
    return off > start || len == 0 ? off - start : -1;
  }

  /**
   * Once the end of the data was read, checks the CRC and length against the gzip trailer and
   * the CRC against expectedCrc. Closes the underlying stream in any case.
   */
  public void close() throws IOException {
    try {
      if (ended) {
        ended = false;
        if (gzip) {
          bits.skipBits(bits.bitCount & 7);
          long c = getBits(16) | (long) getBits(16) << 16;
          long n = getBits(16) | (long) getBits(16) << 16;
          if (c != crc.getValue() || n != (length & 0xffffffffL)) {
            throw new CrcException("The data does not match the gzip trailer.");
          }
        }
        if (expectedCrc != -1 && expectedCrc != crc.getValue()) {
          throw new CrcException("The data does not match its CRC.");
        }
      }
    }
    finally {
      in.close();
    }
  }

  private void readBlockHeader() throws IOException {
    int h = getBits(3);
    lastBlock = (h & 1) != 0;
    switch (h >> 1) {
      case 0:
        bits.skipBits(bits.bitCount & 7);
        storedLeft = getBits(16);
        if (getBits(16) != (~storedLeft & 0xffff)) {
          throw new HuffmanException("Invalid stored block length.");
        }
        break;
      case 1:
        lit = FIXED_LIT;
        dist = FIXED_DIST;
        break;
      case 2:
        readTables();
        break;
      default:
        throw new HuffmanException("Invalid block type.");
    }
  }

  /* Reads the code lengths of a dynamic block and builds its tables. */
  private void readTables() throws IOException {
    int nlit = getBits(5) + 257, ndist = getBits(5) + 1, ncl = getBits(4) + 4;
    byte[] cl = new byte[19];
    for (int i = 0; i < ncl; i++) {
      cl[CL_ORDER[i]] = (byte) getBits(3);
    }
    HuffmanTable clTable = new HuffmanTable(cl);
    byte[] lens = new byte[nlit + ndist];
    for (int i = 0; i < lens.length; ) {
      int sym = decode(clTable);
      if (sym < 16) {
        lens[i++] = (byte) sym;
        continue;
      }
      byte value = 0;
      int n;
      if (sym == 16) {
        if (i == 0) throw new HuffmanException("Invalid code lengths.");
        value = lens[i - 1];
        n = 3 + getBits(2);
      }
      else if (sym == 17) {
        n = 3 + getBits(3);
      }
      else {
        n = 11 + getBits(7);
      }
      if (i + n > lens.length) throw new HuffmanException("Invalid code lengths.");
      while (n-- > 0) lens[i++] = value;
    }
    lit = new HuffmanTable(Arrays.copyOf(lens, nlit));
    dist = new HuffmanTable(Arrays.copyOfRange(lens, nlit, lens.length));
  }

  /**
   * A code that the table has no entry for decodes as symbol 0 read from no bits, so that is
   * refused too.
   */
  private int decode(HuffmanTable table) throws IOException {
    long at = bits.position();
    int sym = table.decode(bits);
    if (sym < 0) throw truncated();
    if (sym == 0 && bits.position() == at) throw new HuffmanException("Invalid code.");
    return sym;
  }

  private int getBits(int n) throws IOException {
    int v = bits.peekBits(n);
    if (v < 0) throw truncated();
    bits.skipBits(n);
    return v;
  }

  private IOException truncated() {
    return bits.error != null ? bits.error : new HuffmanException("Unexpected end of data.");
  }

  private int headerByte() throws IOException {
    int v = bits.peekBits(8);
    if (v < 0) {
      throw bits.error != null ? bits.error : new GzipFormatException("Truncated header.");
    }
    bits.skipBits(8);
    return v;
  }

  /* A zero-terminated string, in the platform charset as GzipOutputStream writes it. */
  private String headerString() throws IOException {
    ByteArrayOutputStream s = new ByteArrayOutputStream();
    for (int c = headerByte(); c != 0; c = headerByte()) s.write(c);
    return new String(s.toByteArray());
  }

}

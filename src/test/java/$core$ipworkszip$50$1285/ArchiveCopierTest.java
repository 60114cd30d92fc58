/*
 * Checks the gzip copier end to end against java.util.zip. Compress must produce a file that
 * GZIPInputStream reads, with the source name and time in the header. Decompress must restore the
 * data and the time for stored, fixed and dynamic blocks, including files the copier wrote itself.
 * The shared copier reports to a listener that appends event names to events, so tests can check
 * their order. Decompress always writes to the file out, and failures are read from
 * ArchiveException.errorCode.
 */
package $core$ipworkszip$50$1285;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ArchiveCopierTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Whole seconds: the gzip header keeps the time in seconds, so TIME / 1000 must be exact for the
   * restored time to compare equal.
   */
  static final long TIME = 1500000000000L;
  List<String> events = new ArrayList<>();
  /**
   * Records each event by kind in firing order; fireOverwrite records nothing.
   */
  ArchiveCopier copier = new ArchiveCopier(new ArchiveEventListener() {
    public void fireProgress(byte[] d, String n, int p, int pc) { events.add("progress"); }
    public void fireOverwrite(String[] f, boolean[] o) { }
    public void fireError(String d, int c, String e) { events.add("error"); }
    public void fireBeginFile(int i) { events.add("begin"); }
    public void fireEndFile(int i) { events.add("end"); }
  }, null);

  File write(String name, byte[] data) throws IOException {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), data);
    return f;
  }

  /* A gzip from GZIPOutputStream at that level, with TIME, extra field, name and comment set. */
  File gz(byte[] data, int level) throws IOException {
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(z) {{ def.setLevel(level); }}) {
      out.write(data);
    }
    byte[] b = z.toByteArray();
    z.reset();
    // The new header replaces GZIPOutputStream's 10 bytes. Flags 28 are FEXTRA 4, FNAME 8 and
    // FCOMMENT 16, followed by MTIME little endian, XFL 0, OS 3, XLEN 1 with one extra byte, and
    // the NUL-ended name n.txt and comment c. That makes 10 + 2 + 1 + 6 + 2 = 21 bytes, so the
    // deflate data starts at offset 21.
    int t = (int) (TIME / 1000);
    z.write(new byte[] { 0x1f, (byte) 0x8b, 8, 28, (byte) t, (byte) (t >> 8), (byte) (t >> 16),
      (byte) (t >> 24), 0, 3, 1, 0, 7, 'n', '.', 't', 'x', 't', 0, 'c', 0 });
    // Dropping the first 10 bytes keeps the deflate data and the CRC-32 and size trailer
    // unchanged.
    z.write(b, 10, b.length - 10);
    return write("in" + level + ".gz", z.toByteArray());
  }

  static byte[] mixed() throws IOException {
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    Random r = new Random(1);
    // Seed 1 gives the same input on every run; twelve rounds of text and random bytes make
    // several hundred kilobytes, enough for many deflate blocks.
    for (int i = 0; i < 12; i++) {
      byte[] x = new byte[16000];
      r.nextBytes(x);
      for (int k = 0; k < 2; k++) {
        for (int j = 0; j < 500; j++) m.write(("line " + j * i + k + " of text\n").getBytes());
        m.write(x); // the second is a copy 25 KB back
      }
    }
    return m.toByteArray();
  }

  byte[] decompress(File gz) throws Exception {
    File out = new File(tmp.getRoot(), "out");
    copier.setArchiveName(gz.getPath());
    copier.setFilePath(out.getPath());
    copier.decompress();
    // Holds for gz() files, whose header carries TIME, and for compress output, whose source had
    // TIME set.
    assertEquals(TIME, out.lastModified());
    return Files.readAllBytes(out.toPath());
  }

  @Test
  public void compressWritesGzipWithNameAndTime() throws Exception {
    byte[] data = mixed();
    File src = write("src.bin", data);
    src.setLastModified(TIME);
    File gz = new File(tmp.getRoot(), "x.gz");
    copier.setArchiveName(gz.getPath());
    copier.setFilePath(src.getPath());
    copier.setLevel(6);
    copier.compress();
    byte[] b = Files.readAllBytes(gz.toPath());
    // Flags 8 is FNAME alone, so with no extra field the name starts right after the 10-byte
    // header.
    assertEquals(8, b[3]);
    assertEquals(TIME / 1000, (b[4] & 0xff | (b[5] & 0xff) << 8 | (b[6] & 0xff) << 16 | (b[7] & 0xffL) << 24));
    // Only the last part of the source path is stored, ended by NUL.
    assertEquals("src.bin\0", new String(b, 10, 8));
    try (InputStream in = new GZIPInputStream(new FileInputStream(gz))) {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
      assertArrayEquals(data, o.toByteArray());
    }
  }

  @Test
  public void decompressRestoresEveryBlockTypeAndOwnOutput() throws Exception {
    byte[] tiny = "tiny text, tiny text".getBytes(), big = mixed();
    // level 1 codes a tiny input with fixed codes, level 0 stores, level 9 uses dynamic codes
    byte[][] inputs = { tiny, big, big };
    int[] levels = { 1, 0, 9 }, types = { 1, 0, 2 };
    for (int i = 0; i < 3; i++) {
      File f = gz(inputs[i], levels[i]);
      // Byte 21 is the first deflate byte: bit 0 is BFINAL and bits 1 and 2 are BTYPE, giving 0
      // stored, 1 fixed and 2 dynamic.
      assertEquals(types[i], Files.readAllBytes(f.toPath())[21] >> 1 & 3);
      assertArrayEquals(inputs[i], decompress(f));
    }
    // The copier's own output must round-trip too, the empty file included, with no listener
    // attached.
    for (byte[] data : new byte[][] { big, {} }) {
      File src = write("own", data);
      src.setLastModified(TIME);
      ArchiveCopier c = new ArchiveCopier(null, null);
      c.setArchiveName(tmp.getRoot() + "/own.gz");
      c.setFilePath(src.getPath());
      c.compress();
      assertArrayEquals(data, decompress(new File(tmp.getRoot(), "own.gz")));
    }
  }

  @Test
  public void readHeaderFillsNameAndTimeOnly() throws Exception {
    File f = gz("data".getBytes(), 6);
    copier.setArchiveName(f.getPath());
    copier.readHeader();
    assertEquals("n.txt", copier.headerName);
    assertEquals(TIME, copier.fileTime);
    // Only the gz file is in the folder, so readHeader wrote no output file.
    assertEquals(1, tmp.getRoot().list().length);
  }

  @Test
  public void badInputFailsWithItsCode() throws Exception {
    byte[] g = Files.readAllBytes(gz(mixed(), 6).toPath());
    File[] files = { write("plain.gz", "not gzip".getBytes()),
      write("cut.gz", Arrays.copyOf(g, g.length / 2)) };
    // Input without the gzip magic fails with 102; a file cut in half fails with 101.
    int[] codes = { 102, 101 };
    for (int i = 0; i < 2; i++) {
      try {
        decompress(files[i]);
        fail();
      }
      catch (ArchiveException e) {
        assertEquals(codes[i], e.errorCode);
      }
    }
    // the half-written target is not left open
    String out = new File(tmp.getRoot(), "out").getCanonicalPath();
    // Lists this process's open descriptors on Linux; none may still point at out after a failure.
    for (File fd : new File("/proc/self/fd").listFiles()) assertNotEquals(out, fd.getCanonicalPath());
  }

  @Test
  public void listenerGetsEventsAndBadCrcKeepsFile() throws Exception {
    byte[] data = mixed();
    File f = gz(data, 6);
    byte[] g = Files.readAllBytes(f.toPath());
    // The trailer is the CRC-32 then the size, four bytes each, so length - 8 is the CRC's low
    // byte; the data itself stays intact.
    g[g.length - 8] ^= 1;
    Files.write(f.toPath(), g);
    assertArrayEquals(data, decompress(f));
    assertEquals("begin", events.get(0));
    assertTrue(events.contains("progress"));
    // The bad CRC is reported as an error just before the end event, after the data was written in
    // full.
    assertEquals(Arrays.asList("error", "end"), events.subList(events.size() - 2, events.size()));
  }
}

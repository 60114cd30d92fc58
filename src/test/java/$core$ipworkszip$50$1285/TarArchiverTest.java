/*
 * Checks the tar component against the tar command line tool, which must be on the path. Archives
 * the component writes, plain or gzipped, must list and extract there with the same bytes and
 * times. Archives the tool makes must load with the right names, sizes and times. Further tests
 * cover extraction by pattern, appending, deleting and streaming to the listener. They also check
 * the error codes for a long name, a gzipped append or delete, and a non-octal header field; each
 * test starts from the three files under src made by files().
 */
package $core$ipworkszip$50$1285;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class TarArchiverTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Whole seconds, since tar headers keep times in seconds.
	 */
	static final long TIME = 1600000000000L;
	static final String[] FILES = { "a.txt", "sub/b.txt", "sub/c.log" };
	File src;

	/**
	 * Logs begin and end with the file index and errors with their code, and collects any data
	 * handed to fireProgress.
	 */
	static class Events implements ArchiveHandler {
		List<String> log = new ArrayList<String>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		public void fireProgress(byte[] d, String n, int p, int pc) { if (d != null) data.write(d, 0, d.length); log.add("progress"); }
		public void fireOverwrite(String[] f, boolean[] o) { }
		public void fireError(String d, int c, String e) { log.add("error " + c); }
		public void fireBeginFile(int i) { log.add("begin " + i); }
		public void fireEndFile(int i) { log.add("end " + i); }
	}

	@Before public void files() throws IOException {
		src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		StringBuilder big = new StringBuilder();
		// About 14 KB of text, so sub/b.txt spans many 512-byte tar blocks while the other files
		// fit in one.
		for (int i = 0; i < 3000; i++) big.append(i).append(' ');
		String[] text = { "alpha", big.toString(), "gamma" };
		for (int i = 0; i < FILES.length; i++) {
			File f = new File(src, FILES[i]);
			Files.write(f.toPath(), text[i].getBytes());
			// Times one second apart, so each file's own time can be checked after extraction.
			f.setLastModified(TIME + i * 1000);
		}
	}

	/**
	 * Runs a command and returns its output; a nonzero exit fails with that output as the message.
	 */
	String sh(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(ZipArchiverTest.readAll(p.getInputStream()));
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	TarArchiver create(String name, Events ev) throws Exception {
		TarArchiver tar = new TarArchiver(ev, null);
		// The .gz suffix alone decides whether the archive is gzipped.
		tar.setGzip(name.endsWith(".gz"));
		tar.setArchiveName(new File(tmp.getRoot(), name).getPath());
		tar.addFiles(src.getPath() + File.separator + "*");
		tar.write();
		return tar;
	}

	void assertSame(File dir, String... names) throws IOException {
		for (String n : names) {
			File a = new File(src, n), b = new File(dir, n);
			assertArrayEquals(n, Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
			assertEquals(n, a.lastModified(), b.lastModified());
		}
	}

	@Test public void createTarThatGnuTarReads() throws Exception {
		Events ev = new Events();
		TarArchiver tar = create("x.tar", ev);
		String list = sh("tar", "-tvf", tar.archiveName);
		assertTrue(list, list.contains(" sub/\n") && list.contains(" sub/b.txt\n") && list.contains(" a.txt\n"));
		// The listing must show a directory line with mode rwxrwxrwx, either first or later.
		assertTrue(list, list.startsWith("drwxrwxrwx") || list.contains("\ndrwxrwxrwx"));
		File out = tmp.newFolder("out");
		sh("tar", "-xf", tar.archiveName, "-C", out.getPath());
		assertSame(out, FILES);
		assertTrue(ev.log.contains("begin 0") && ev.log.contains("end 0") && ev.log.contains("progress"));
		// a name longer than the 100-byte field is refused
		tar.addFiles(tmp.newFile(String.join("", Collections.nCopies(101, "n"))).getPath());
		try { tar.write(); fail(); }
		catch (ArchiveException e) { assertEquals(150, e.errorCode); }
	}

	@Test public void createTarGzThatGnuTarExtracts() throws Exception {
		TarArchiver tar = create("x.tar.gz", null);
		File out = tmp.newFolder("out");
		sh("tar", "-xzf", tar.archiveName, "-C", out.getPath());
		assertSame(out, FILES);
	}

	@Test public void listArchivesMadeByGnuTar() throws Exception {
		for (String opt : new String[] { "-cf", "-czf" }) {
			String name = new File(tmp.getRoot(), "g" + opt).getPath();
			// The tool is given src, so it stores src/, src/sub/ and the three files: five
			// entries.
			sh("tar", opt, name, "-C", tmp.getRoot().getPath(), "src");
			TarArchiver tar = new TarArchiver(null, null);
			tar.setGzip(opt.equals("-czf"));
			tar.setArchiveName(name);
			tar.load();
			assertEquals(5, tar.count);
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < tar.count; i++) {
				names.add(tar.getName(i));
				if (tar.getName(i).equals("src/sub/b.txt")) {
					assertEquals(new File(src, "sub/b.txt").length(), tar.getUncompressedSize(i));
					// sub/b.txt is file index 1, made at TIME + 1000.
					assertEquals(TIME + 1000, tar.getTime(i));
				}
			}
			assertTrue(names.toString(), names.containsAll(Arrays.asList("src/", "src/sub/", "src/a.txt", "src/sub/b.txt", "src/sub/c.log")));
		}
		// a name of exactly 100 bytes has no NUL; a non-ASCII name is in the platform charset
		String full = String.join("", Collections.nCopies(96, "a")) + ".txt";
		tmp.newFile(full);
		tmp.newFile("caf\u00e9.txt");
		TarArchiver tar = new TarArchiver(null, null);
		tar.setArchiveName(new File(tmp.getRoot(), "v7.tar").getPath());
		sh("tar", "--format=v7", "-cf", tar.archiveName, "-C", tmp.getRoot().getPath(), full, "caf\u00e9.txt");
		tar.load();
		assertEquals(Arrays.asList(full, "caf\u00e9.txt"), Arrays.asList(tar.getName(0), tar.getName(1)));
	}

	@Test public void extractAllAndMatching() throws Exception {
		TarArchiver tar = create("x.tar", null);
		File out = tmp.newFolder("out");
		tar.setPrefix(out.getPath());
		tar.extractAll();
		assertSame(out, FILES);

		tar = create("x.tar.gz", null);
		File out2 = tmp.newFolder("out2");
		tar.setPrefix(out2.getPath());
		// Names are matched as stored, so sub/b.txt matches *.txt too, since '*' crosses '/'.
		tar.extractMatching("*.txt");
		assertSame(out2, "a.txt", "sub/b.txt");
		assertFalse(new File(out2, "sub/c.log").exists());
	}

	@Test public void appendFile() throws Exception {
		TarArchiver tar = new TarArchiver(null, null);
		tar.setArchiveName(new File(tmp.getRoot(), "g.tar").getPath());
		sh("tar", "-cf", tar.archiveName, "-C", tmp.getRoot().getPath(), "src");
		File extra = tmp.newFile("extra.bin");
		Files.write(extra.toPath(), new byte[1234]);
		// The tool made five entries, so the new one is index 5 and count becomes 6.
		tar.appendFile(extra.getPath(), "new/extra.bin");
		assertEquals(6, tar.count);
		assertEquals("new/extra.bin", tar.getName(5));
		File out = tmp.newFolder("out");
		sh("tar", "-xf", tar.archiveName, "-C", out.getPath());
		assertEquals(1234, new File(out, "new/extra.bin").length());

		TarArchiver gz = create("x.tar.gz", null);
		// Appending to a gzipped archive fails with 121.
		try { gz.appendFile(extra.getPath(), "extra.bin"); fail(); }
		catch (ArchiveException e) { assertEquals(121, e.errorCode); }
	}

	@Test public void deleteEntry() throws Exception {
		TarArchiver tar = create("x.tar", null);
		// Removes a.txt and sub/b.txt, leaving sub/ and sub/c.log.
		tar.deleteEntry("*.txt");
		assertEquals(2, tar.count);
		File out = tmp.newFolder("out");
		sh("tar", "-xf", tar.archiveName, "-C", out.getPath());
		assertSame(out, "sub/c.log");
		assertFalse(new File(out, "a.txt").exists());

		TarArchiver gz = create("x.tar.gz", null);
		// Deleting from a gzipped archive fails with 122.
		try { gz.deleteEntry("*.txt"); fail(); }
		catch (ArchiveException e) { assertEquals(122, e.errorCode); }
	}

	@Test public void nonOctalHeaderFailsWith103() throws Exception {
		TarArchiver tar = create("x.tar", null);
		RandomAccessFile f = new RandomAccessFile(tar.archiveName, "rw");
		// In the first header, name 100, mode 8, uid 8 and gid 8 bytes end at offset 124, where
		// the size field starts; '9' is not an octal digit, so load fails with 103.
		f.seek(124);
		f.write('9');
		f.close();
		try { tar.load(); fail(); }
		catch (ArchiveException e) { assertEquals(103, e.errorCode); }
	}

	@Test public void streamWithoutArchiveName() throws Exception {
		Events ev = new Events();
		TarArchiver tar = new TarArchiver(ev, null);
		// With stream output and no archive name, the tar bytes reach the listener through
		// fireProgress and are collected in ev.data.
		tar.setStreamOutput(true);
		tar.addFiles(src.getPath() + File.separator + "*");
		tar.write();
		File t = tmp.newFile("s.tar");
		Files.write(t.toPath(), ev.data.toByteArray());
		File out = tmp.newFolder("out");
		sh("tar", "-xf", t.getPath(), "-C", out.getPath());
		assertSame(out, FILES);
	}
}

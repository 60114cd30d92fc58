package $core$ipworkszip$50$1285;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ZipArchiverTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Even seconds: zip's DOS time keeps two-second steps, so TIME and the i * 2000 offsets below
	 * survive exactly.
	 */
	static final long TIME = 1600000000000L;
	/**
	 * Listed in sorted order, so expect(ALL) compares equal with the TreeMap from entries.
	 */
	static final String[] ALL = { "a.txt", "d.log", "sub/", "sub/b.txt", "sub/c.log" };
	Map<String, String> text = new HashMap<String, String>();
	File src;

	/** Listener for both components: keeps the streamed data and logs overwrite offers and errors. */
	static class Events implements ArchiveCallback, ManifestCallback {
		List<String> log = new ArrayList<String>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		public void fireProgress(byte[] d, String n, int p, int pc) { if (d != null) data.write(d, 0, d.length); }
		/**
		 * Logs only the last name part of the offered file; the overwrite flags are left as given.
		 */
		public void fireOverwrite(String[] f, boolean[] o) { log.add("overwrite " + new File(f[0]).getName()); }
		/**
		 * The file name arrives as the third argument; only its last part is logged.
		 */
		public void fireError(String d, int c, String e) { log.add("error " + new File(e).getName()); }
		public void fireBeginFile(int i) { }
		public void fireEndFile(int i) { }
	}

	/**
	 * Lets a lambda throw checked exceptions.
	 */
	interface Job { void run() throws Exception; }

	static void assertCode(int code, Job job) throws Exception {
		// Reaching fail means the job did not throw; the exception's message is shown when the
		// code differs.
		try { job.run(); fail("no error " + code); }
		catch (ArchiveException e) { assertEquals(e.getMessage(), code, e.errorCode); }
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Reads front to back, as a stream reader must: local headers and data descriptors. */
	static Map<String, String> entries(File f) throws IOException {
		// A TreeMap, so two maps compare equal whatever the archive order.
		Map<String, String> m = new TreeMap<String, String>();
		try (ZipInputStream z = new ZipInputStream(new FileInputStream(f))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; ) m.put(e.getName(), new String(readAll(z), "UTF-8"));
		}
		return m;
	}

	/** A zip from java.util.zip: deflated entries with data descriptors, each holding its name. */
	static File javaZip(File f, String... names) throws IOException {
		try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(f))) {
			for (String n : names) {
				ZipEntry e = new ZipEntry(n);
				// TIME is in even seconds, so the DOS time that ZipOutputStream stores holds it
				// exactly.
				e.setTime(TIME);
				o.putNextEntry(e);
				o.write(n.getBytes("UTF-8"));
			}
		}
		return f;
	}

	@Before public void files() throws IOException {
		src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		StringBuilder big = new StringBuilder();
		// About 24 KB of text, stored as sub/b.txt, the one large entry.
		for (int i = 0; i < 5000; i++) big.append(i).append(' ');
		// Directory entries read back with empty content.
		text.put("sub/", "");
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].endsWith("/")) continue;
			// Index 3 in ALL is sub/b.txt; every other file holds its own name.
			text.put(ALL[i], i == 3 ? big.toString() : ALL[i]);
			File f = new File(src, ALL[i]);
			Files.write(f.toPath(), text.get(ALL[i]).getBytes());
			f.setLastModified(TIME + i * 2000);
		}
		// Set after the files are written, since adding files to a folder changes its time.
		new File(src, "sub").setLastModified(TIME);
	}

	File file(String name) { return new File(tmp.getRoot(), name); }

	Map<String, String> expect(String... names) {
		Map<String, String> m = new TreeMap<String, String>();
		for (String n : names) m.put(n, text.get(n));
		return m;
	}

	/** Writes src/* to name, or streams it to the listener when name is empty. */
	ZipArchiver create(String name, Events ev, String password, String exclude) throws Exception {
		ZipArchiver z = new ZipArchiver(ev, null);
		z.setArchiveName(name.isEmpty() ? "" : file(name).getPath());
		// Stream output when no name is given, so the zip goes to the listener instead of a file.
		z.setStreamOutput(name.isEmpty());
		z.setPassword(password);
		z.addFiles(src.getPath() + File.separator + "*");
		// The exclusion is set after addFiles and still applies at write.
		z.setExclude(exclude);
		z.write();
		return z;
	}

	ZipArchiver open(File f, Events ev, String prefix) throws Exception {
		ZipArchiver z = new ZipArchiver(ev, null);
		z.setArchiveName(f.getPath());
		z.setPrefix(prefix);
		return z;
	}

	void assertExtracted(File dir, String... names) throws IOException {
		for (String n : names) {
			File a = new File(src, n), b = new File(dir, n);
			assertEquals(n, text.get(n), read(b));
			assertEquals(n, a.lastModified(), b.lastModified());
		}
	}

	@Test public void createLeavesOutExcluded() throws Exception {
		create("x.zip", new Events(), "", "*.log");
		assertEquals(expect("a.txt", "sub/", "sub/b.txt"), entries(file("x.zip")));
		// a relative source, and an exclusion with a folder part
		String rel = new File("").getAbsoluteFile().toPath().relativize(src.toPath()).toString();
		ZipArchiver z = open(file("r.zip"), null, "");
		z.addFiles(rel + File.separator + "*");
		z.setExclude(rel + File.separator + "sub" + File.separator + "*");
		z.write();
		assertEquals(expect("a.txt", "d.log", "sub/"), entries(file("r.zip")));
	}

	@Test public void addFilesMatchesWildcardsWithoutRecursion() throws Exception {
		ZipArchiver z = open(file("w.zip"), null, "");
		// Without recursion, ?.* matches only the top-level a.txt and d.log; sub has no dot.
		z.setRecurse(false);
		z.addFiles(src.getPath() + File.separator + "?.*");
		z.write();
		assertEquals(expect("a.txt", "d.log"), entries(file("w.zip")));
	}

	@Test public void streamHandsWholeZipToListener() throws Exception {
		Events ev = new Events();
		create("", ev, "", "");
		// The streamed bytes must form a whole zip that ZipInputStream reads.
		Files.write(file("s.zip").toPath(), ev.data.toByteArray());
		assertEquals(expect(ALL), entries(file("s.zip")));
	}

	@Test public void encryptedZipOpensOnlyWithItsPassword() throws Exception {
		create("e.zip", new Events(), "s3cret", "");
		ZipArchiver z = open(file("e.zip"), null, tmp.newFolder("out").getPath());
		z.setPassword("s3cret");
		z.extractAll();
		assertExtracted(file("out"), "a.txt", "d.log", "sub/b.txt", "sub/c.log");
		ZipArchiver bad = open(file("e.zip"), null, tmp.newFolder("bad").getPath());
		bad.setPassword("wrong");
		try { bad.extractAll(); fail(); } catch (ArchiveException expected) { }
		// From Info-ZIP's zip -P pw, with a data descriptor: the header checks against the time.
		Files.write(file("i.zip").toPath(), Base64.getDecoder().decode("UEsDBBQACQAIAFRjLVEAAFRjAAAAAAgAAAAFAAAAaC50"
			+ "eHSfUinR7KqE2fiOy+TBUlg06ztKXUMPUEsHCOx2o+MWAAAACAAAAFBLAQIeAxQACQAIAFRjLVHsdqPjFgAAAAgAAAAFAAAAAAAA"
			+ "AAEAAACkgQAAAABoLnR4dFBLBQYAAAAAAQABADMAAABJAAAAAAA="));
		ZipArchiver info = open(file("i.zip"), null, tmp.newFolder("info").getPath());
		info.setPassword("pw");
		info.extractAll();
		assertEquals("hi there", read(new File(file("info"), "h.txt")));
	}

	@Test public void listsZipsOfJavaAndOfWrite() throws Exception {
		create("x.zip", new Events(), "", "");
		// One zip from write and one from java.util.zip, with a folder entry and data descriptors,
		// must both list the way ZipFile does.
		for (File f : new File[] { file("x.zip"), javaZip(file("j.zip"), "d/", "d/e.txt", "f.txt") }) {
			ZipArchiver z = open(f, null, "");
			z.load();
			try (ZipFile zf = new ZipFile(f)) {
				assertEquals(zf.size(), z.count);
				for (int i = 0; i < z.count; i++) {
					ZipEntry e = zf.getEntry(z.getName(i));
					assertEquals(e.getSize(), z.getUncompressedSize(i));
					assertEquals(e.getCompressedSize(), z.getCompressedSize(i));
					// DOS times round-trip exactly, since every time here is in even seconds.
					assertEquals(e.getTime(), z.getTime(i));
				}
			}
		}
		// A non-ASCII name must survive write and load unchanged.
		File cafe = tmp.newFile("caf\u00e9.txt");
		ZipArchiver z = open(file("n.zip"), null, "");
		z.addFiles(cafe.getPath());
		z.write();
		z.load();
		assertEquals("caf\u00e9.txt", z.getName(0));
	}

	@Test public void extractAllKeepsDeclinedFile() throws Exception {
		create("x.zip", new Events(), "", "");
		File out = tmp.newFolder("out");
		Files.write(new File(out, "a.txt").toPath(), "mine".getBytes());
		Events ev = new Events();
		ZipArchiver z = open(file("x.zip"), ev, out.getPath());
		// With overwrite off, the existing a.txt is offered to fireOverwrite; the listener leaves
		// the flag as it is, so the file is kept.
		z.overwrite = false;
		z.extractAll();
		assertEquals("mine", read(new File(out, "a.txt")));
		// Only that one offer is logged, and no errors occur.
		assertEquals(Arrays.asList("overwrite a.txt"), ev.log);
		// The folder's time comes back too, not only the file times.
		assertEquals(TIME, new File(out, "sub").lastModified());
		assertExtracted(out, "d.log", "sub/b.txt", "sub/c.log");
	}

	/**
	 * The timeout guards the many-star pattern below, which a matcher retrying every '*' would
	 * take too long on.
	 */
	@Test(timeout = 20000) public void extractMatchingLessExcluded() throws Exception {
		create("x.zip", new Events(), "", "");
		ZipArchiver z = open(file("x.zip"), null, tmp.newFolder("out").getPath());
		z.setExclude("sub/c.log");
		// '|' separates patterns: a.txt, sub/, sub/b.txt and sub/c.log match, the exclusion drops
		// sub/c.log, and d.log matches neither.
		z.extractMatching("*.txt|sub/*");
		assertExtracted(file("out"), "a.txt", "sub/b.txt");
		assertFalse(new File(file("out"), "d.log").exists() || new File(file("out"), "sub/c.log").exists());
		// several '*' against a long name
		String as = String.join("", Collections.nCopies(64, "a"));
		// The pattern ends in b and the name does not, so nothing matches and nothing is written.
		open(javaZip(file("a.zip"), as + ".txt"), null, file("out").getPath()).extractMatching("*a*a*a*a*a*a*a*a*b");
		assertFalse(new File(file("out"), as + ".txt").exists());
	}

	@Test public void updateReplacesSameNameAndAdds() throws Exception {
		create("x.zip", new Events(), "", "");
		File n = tmp.newFile("n.txt");
		Files.write(n.toPath(), "new".getBytes());
		ZipArchiver z = open(file("x.zip"), null, "");
		// sub/b.txt is replaced and n.txt is added, so the five entries become six.
		z.updateFile(n.getPath(), "sub/b.txt");
		z.updateFile(n.getPath(), "n.txt");
		assertEquals(6, z.count);
		text.put("sub/b.txt", "new");
		text.put("n.txt", "new");
		assertEquals(expect("a.txt", "d.log", "n.txt", "sub/", "sub/b.txt", "sub/c.log"), entries(file("x.zip")));
		// a missing source leaves the archive as it was
		assertCode(111, () -> z.updateFile(file("missing.txt").getPath(), "m.txt"));
		// Reloading reads the directory from disk, so the count shows the failed update wrote
		// nothing.
		z.load();
		assertEquals(6, z.count);
	}

	@Test public void deleteKeepsTheRest() throws Exception {
		create("x.zip", new Events(), "", "");
		open(file("x.zip"), null, "").deleteMatching("*.log");
		assertEquals(expect("a.txt", "sub/", "sub/b.txt"), entries(file("x.zip")));
		// "sub/*" does not reach "subway/"
		open(javaZip(file("w.zip"), "sub/a.txt", "subway/b.txt"), null, "").deleteMatching("sub/*");
		assertEquals(Collections.singleton("subway/b.txt"), entries(file("w.zip")).keySet());
	}

	@Test public void refusesWithErrorCodes() throws Exception {
		// A password with stream output is refused with 106.
		assertCode(106, () -> create("", new Events(), "pw", ""));
		create("k.zip", new Events(), "", "");
		ZipArchiver k = open(file("k.zip"), null, "");
		k.setPassword("pw");
		k.setStreamOutput(true);
		k.addFiles(src.getPath() + File.separator + "a.txt");
		// The same refusal on an existing archive must leave k.zip unchanged.
		assertCode(106, () -> k.write());
		assertEquals(expect(ALL), entries(file("k.zip")));
		// Excluding everything leaves nothing to write: 115.
		assertCode(115, () -> create("x.zip", new Events(), "", "*"));
		// An empty archive name without stream output fails with 119.
		assertCode(119, () -> open(new File(""), null, "").write());
		assertCode(111, () -> new ZipArchiver(null, null).addFiles(file("missing.txt").getPath()));
		// Index 0 is out of range while count is 0, so setName fails with 117.
		assertCode(117, () -> new ZipArchiver(null, null).setName(0, "x"));
		File out = tmp.newFolder("out");
		// A name with ../ would land outside the prefix, so extraction fails with 112 and writes
		// nothing outside it.
		assertCode(112, () -> open(javaZip(file("evil.zip"), "../x"), null, out.getPath()).extractAll());
		assertFalse(file("x").exists());
	}

	@Test public void wrongCrcIsReportedAndFileKept() throws Exception {
		byte[] b = Files.readAllBytes(javaZip(file("c.zip"), "c.txt").toPath());
		// Finds each central directory header, PK 1 2. After the 4-byte signature, versions 2 + 2,
		// flags 2, method 2, time 2 and date 2, offset 16 is the CRC-32, which is changed here so
		// it no longer fits the data.
		for (int i = 0; i < b.length; i++) if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 1 && b[i + 3] == 2) b[i + 16]++;
		Files.write(file("c.zip").toPath(), b);
		Events ev = new Events();
		open(file("c.zip"), ev, tmp.newFolder("out").getPath()).extractAll();
		// The bad CRC is reported once, naming c.txt, yet the file is still written in full.
		assertEquals(Arrays.asList("error c.txt"), ev.log);
		assertEquals("c.txt", read(new File(file("out"), "c.txt")));
	}
}

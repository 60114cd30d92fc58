/*
 * Checks that the jar writer adds a manifest entry, either a default one or one read from a given
 * file, and that JarInputStream reads it back. Also checks that loading requires a manifest and
 * that extraction can write the manifest under another name.
 */
package $core$ipworkszip$50$1285;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.jar.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ManifestZipWriterTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the single file a.txt with the given manifest setting and returns the manifest as
	 * java.util.jar reads it; the archive must also hold the META-INF/ folder entry.
	 */
	Manifest write(File jar, String manifest) throws Exception {
		File a = new File(tmp.getRoot(), "a.txt");
		Files.write(a.toPath(), "alpha".getBytes());
		ManifestZipWriter j = new ManifestZipWriter(new ZipArchiverTest.Events(), null);
		j.setArchiveName(jar.getPath());
		j.addFiles(a.getPath());
		j.setManifest(manifest);
		j.write();
		assertEquals(new HashSet<String>(Arrays.asList("META-INF/", "META-INF/MANIFEST.MF", "a.txt")),
			ZipArchiverTest.entries(jar).keySet());
		try (JarInputStream in = new JarInputStream(new FileInputStream(jar))) { return in.getManifest(); }
	}

	@Test public void writeAddsDefaultOrGivenManifest() throws Exception {
		// An empty manifest setting yields a default manifest with Manifest-Version 1.0.
		assertEquals("1.0", write(tmp.newFile("d.jar"), "").getMainAttributes().getValue("Manifest-Version"));
		File mf = tmp.newFile("my.mf");
		Files.write(mf.toPath(), "Manifest-Version: 1.0\nX-Test: yes\n\n".getBytes());
		assertEquals("yes", write(tmp.newFile("m.jar"), mf.getPath()).getMainAttributes().getValue("X-Test"));
	}

	@Test public void listedManifestLeavesOtherEntriesAlone() throws Exception {
		File a = tmp.newFile("a.txt"), mf = tmp.newFile("my.mf"), jar = new File(tmp.getRoot(), "l.jar");
		Files.write(a.toPath(), "alpha".getBytes());
		Files.write(mf.toPath(), "Manifest-Version: 1.0\nX-Test: yes\n\n".getBytes());
		ManifestZipWriter j = new ManifestZipWriter(null, null);
		j.setArchiveName(jar.getPath());
		// The manifest is both a listed entry and the setManifest file; listed entries keep their
		// names and content.
		j.setCount(2);
		j.setName(0, "a.txt");
		j.setPath(0, a.getPath());
		j.setName(1, "META-INF/MANIFEST.MF");
		j.setPath(1, mf.getPath());
		j.setManifest(mf.getPath());
		j.write();
		Map<String, String> e = ZipArchiverTest.entries(jar);
		assertEquals("alpha", e.get("a.txt"));
		assertTrue(e.get("META-INF/MANIFEST.MF").contains("X-Test: yes"));
	}

	@Test public void loadNeedsManifestAndExtractWritesIt() throws Exception {
		ManifestZipWriter j = new ManifestZipWriter(null, null);
		j.setArchiveName(ZipArchiverTest.javaZip(tmp.newFile("z.zip"), "a.txt").getPath());
		// A zip made by java.util.zip has no manifest, so load fails with 120.
		ZipArchiverTest.assertCode(120, () -> j.load());

		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().putValue("X-Test", "yes");
		File jar = tmp.newFile("u.jar");
		try (JarOutputStream o = new JarOutputStream(new FileOutputStream(jar), m)) {
			// Non-ASCII names, which JarOutputStream writes in UTF-8, must come back intact on
			// extraction.
			o.putNextEntry(new JarEntry("d\u00e9/\u00fc.txt"));
			o.write("\u00fc".getBytes("UTF-8"));
		}
		j.setArchiveName(jar.getPath());
		j.load();
		assertEquals("META-INF" + File.separator + "MANIFEST.MF", j.manifest);
		File out = tmp.newFolder("out");
		j.setPrefix(out.getPath());
		// After load, setManifest names where extraction writes the manifest, relative to the
		// prefix, and META-INF/MANIFEST.MF is then not written.
		j.setManifest("m.mf");
		j.extractAll();
		assertTrue(ZipArchiverTest.read(new File(out, "m.mf")).contains("X-Test: yes"));
		assertFalse(new File(out, "META-INF/MANIFEST.MF").exists());
		assertEquals("\u00fc", ZipArchiverTest.read(new File(out, "d\u00e9/\u00fc.txt")));
	}
}

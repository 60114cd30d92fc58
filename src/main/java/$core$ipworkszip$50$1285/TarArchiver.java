package $core$ipworkszip$50$1285;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * The Tar implementation.
 **/
public class TarArchiver extends AbstractArchive implements Archivable, ProgressListener {
	public RandomAccessFile archiveFile;
	public Vector entries;
	public boolean gzipped = false;
	public String tempPath = "";
	public ArchiveException pendingError = null;

	public TarArchiver(Object listener, Object context) {
		super(context);
		if (listener instanceof ArchiveHandler) {
			observer = (ArchiveHandler) listener;
		}
	}

	public void onData(byte[] buf, int off, int len) {
		reportProgress(buf, len, archiveName, processed);
	}

	private String readName() throws IOException{
		// the name field is 100 bytes, ended by a NUL when shorter, in the charset buildHeader writes
		byte[] field = new byte[100];
		int n = 0;
		int inb = 0;

		while (n < 100 && (inb = archiveFile.read()) > 0) {
			field[n++] = (byte) inb;
		}

		if (inb == -1) {
			throw new IOException("Expected null character not found.");
		}

		return new String(field, 0, n);
	}

	private long parseOctal(long offset, int length) throws IOException{
		long ret = 0;
		byte b;

		archiveFile.seek(offset);
		for (int i=0; i<length;++i) {
			b = (byte) archiveFile.read();

			if ( (b >= '0') && (b <= '7')) {
				ret = ( (8 * ret) + (b - '0'));
			}
			else if ( (b != ' ') && (b != 0)) {
				throw new TarFormatException("A numeric field in the header contains non-numeric data.");
			}
		}

		return ret;
	}

	private long nextHeaderOffset(long cur, long size) throws IOException{
		// header is 512 bytes and file is stored padded to 512 bytes
		long test = cur + 512 + size;

		// test must be divisible by 512
		long rem = (test % 512);

		if (rem == 0) {
			// no padding
		}
		else {
			test+= (512 - rem);
		}

		// if past end of file then at last entry
		if (test >= archiveFile.length()) {
			test = -1;
		}

		return test;
	}

	private byte[] octalZeroField(int n) {
		byte[] ret = new byte[n];

		// fill with space
		for (int i=0; i<n; ++i) {
			ret[i] = (byte) ' ';
		}

		// place "0" there
		ret[ (n - 3)] = '0';

		// put ending 0
		ret[n - 1] = 0;

		return ret;
	}

	private byte[] octalField(long val, int n) throws IOException{
		String sval;
		byte[] ret = new byte[n];

		// fill with space
		for (int i=0; i<n - 1; ++i) {
			ret[i] = (byte) ' ';
		}
		ret[n - 1] = 32;

		// place octal string
		sval = Long.toOctalString(val);

		if (sval.length() > (n - 1)) {
			throw new IOException("Value too large");
		}

		System.arraycopy(AsciiUtil.encode(sval), 0, ret, ( (n - 1) - sval.length( )), sval.length());

		return ret;
	}

	private byte[] checksumField(long val) throws IOException{
		String sval;
		int n = 8;
		byte[] ret = new byte[n];

		// fill with space
		for (int i=0; i<n; ++i) {
			ret[i] = (byte) ' ';
		}

		// put 0 in 6th position
		ret[6] = 0;

		// place octal string
		sval = Long.toOctalString(val);

		if (sval.length() > 6) {
			throw new IOException("Checksum too large");
		}

		System.arraycopy(AsciiUtil.encode(sval), 0, ret, (6 - sval.length(
		)), sval.length());

		return ret;
	}

	public long computeChecksum(byte[] hdr) {
		long ret = 0;

		for (int i=0; i<hdr.length; ++i) {
			ret+= hdr[i];
		}

		ret+= 256;
		// add 256 for all the blanks

		return ret;
	}

	private byte[] buildHeader(TarEntry entry) throws IOException{
		// mode field: "100666 " followed by '\0', for a file

		byte[] modeField = new byte[8];
		modeField[0] = (byte) '1';
		modeField[1] = (byte) '0';
		modeField[2] = (byte) '0';
		modeField[3] = (byte) '6';
		modeField[4] = (byte) '6';
		modeField[5] = (byte) '6';
		modeField[6] = (byte) ' ';
		modeField[7] = (byte) '\0';

		// a folder's mode "040777" carries the search bits
		if (entry.name.endsWith("/")) {
			System.arraycopy(AsciiUtil.encode("040777"), 0, modeField, 0, 6);
		}

		// create 512 byte array
		byte[] hdr = new byte[512];

		// zero out
		for (int i=0; i<512; ++i) {
			hdr[i] = 0;
		}

		// name (100 bytes)
		byte[] nb = entry.name.getBytes();
		if (nb.length > 100) {
			throw new IOException("Name too long: "+entry.name);
		}
		System.arraycopy(nb, 0, hdr, 0, nb.length);
		// mode (8 bytes)
		System.arraycopy(modeField, 0, hdr, 100, 8);
		// uid (8 bytes)
		System.arraycopy(octalZeroField(8), 0, hdr, 108, 8);
		// gid (8 bytes)
		System.arraycopy(octalZeroField(8), 0, hdr, 116, 8);
		// size (12 bytes)
		System.arraycopy(octalField(entry.size, 12), 0, hdr, 124, 12);
		// mtime (12 bytes)
		System.arraycopy(octalField(entry.mtime / 1000, 12), 0, hdr, 136, 12);

		// compute checksum
		System.arraycopy(checksumField(computeChecksum(hdr)), 0, hdr, 148, 8);

		return hdr;
	}
	
	// --------------------------------------------------
	// public properties
	// --------------------------------------------------

	public void setGzip(boolean gzip) throws ArchiveException{

		if (isBusy())
			fail(125, "Component is busy.");

		this.gzipped = gzip;
	}

	// --------------------------------------------------
	// non-property methods
	// --------------------------------------------------

	private void writeEntry(int i, OutputStream out) throws ArchiveException , IOException{
		reportBeginFile(i);

		if (paths[i].equals("")) {
			return;
		}

		boolean report;

		if (out instanceof GzipOutputStream) {
			report = false;
		}
		else {
			report = true;
		}

		TarEntry entry = new TarEntry();
		entry.name = names[i];
		File f = new File(paths[i]);
		entry.mtime = f.lastModified();
		if (isDirectoryPath(paths[i])) {
			entry.size = 0;
		}
		else {
			entry.size = f.length();
		}
		uncompressedSizes[i] = (int) entry.size;
		compressedSizes[i] = (int) entry.size;

		if ( !(new File(paths[i]).exists())) {
			throw new ArchiveException2(111, "File not found: "+paths[i]);
		}

		// build header information
		byte[] hdr = buildHeader(entry);

		// write header

		// this will be null if we are just computing bytes
		if (out != null) {
			out.write(hdr);
		}

		if ( (report) && (streamOutput)) {
			reportProgress(hdr, hdr.length, archiveName, processed);
		}

		if (isDirectoryPath(paths[i])) {
			reportEndFile(i);
			return;
		}

		// read source in blocks writing and reporting
		byte[] buf = new byte[bufferSize];

		int len;

		FileInputStream fi = new FileInputStream(paths[i]);

		try {
			while ( (len = fi.read(buf, 0, bufferSize)) != -1) {
				processed+= len;

				if (report) {
					if (streamOutput) {
						reportProgress(buf, len, archiveName, processed);
					}
					else {
						// just to keep user apprised of the operation status
						reportProgress(null, 0, archiveName, processed);
					}
				}

				// this will be null if we are just computing bytes
				if (out != null) {
					out.write(buf, 0, len);
				}
				yieldEvents(0);
			}
		}
		finally {
			fi.close();
		}

		// pad to 512 bytes (since read in was a multiple this will be relative positive)
		int n = (int) (512 - (f.length() % 512));

		// this was a multiple of 512
		if (n == 512) {
			n = 0;
		}

		byte[] padv = new byte[n];

		for (int j=0; j<n; ++j) {
			padv[j] = 0;
		}

		// this will be null if we are just computing bytes
		if (out != null) {
			out.write(padv);
		}

		if ( (report) && (streamOutput)) {
			reportProgress(padv, n, archiveName, processed);
		}

		reportEndFile(i);
	}

	private String tarName(String path) {
		if (path.equals("")) {
			return "temp.tar";
		}

		String fn = baseName(path);

		if (fn.endsWith(".tar.gz")) {
			return fn.substring(0, fn.length() -3);
		}
		else if (fn.endsWith( ".tgz")) {
			return fn.substring(0, fn.length() -4)+".tar";
		}
		 else {
			 return fn+".temp.tar";
		 }
	 }

	 public void deleteEntry(String itemName) throws ArchiveException{

		 if (isBusy())
			 fail(125, "Component is busy.");

		 if (gzipped) {
			 fail(122, ".tar.gz files cannot be deleted from.");
		 }

		 FileOutputStream save = null;
		 try {
			 load();

			 // the kept entries are copied to a temp file that then replaces the tar file
			 File temp = File.createTempFile("ipwz", "tmp", new File(archiveName).getAbsoluteFile().getParentFile());
			 save = new FileOutputStream(temp);

             // start at first entry
			 archiveFile.seek(0);

			 int sz, sz2;
			 byte[] buf = new byte[1024];
			 long off;

			 for (int i = 0; i < count; ++i) {

				 // reach off the size of current tar entry
				 if (i == (entries.size() - 1)) {
					 off = (archiveFile.length() - ( ( (TarEntry) entries.get(i)).headerOffset)) + 512;
				 }
				 else {
					 off = (((TarEntry) entries.get(i+1)).headerOffset - ((TarEntry) entries.get(i)).headerOffset);
				 }

				// this entry is slated for deletion
				if (matchesAny(names[i], itemName, false) && !matchesAny(names[i], excludePattern, false)) {
						// move file pointer along without writing to temp
						archiveFile.skipBytes( (int) off);
				}
				else {
					sz2 = (int) off;
					// tar entry size
					while (sz2 > 0) {
						if (sz2 < buf.length) {
							sz = sz2;
						}
						else {
							sz = buf.length;
						}

						// copy bytes from tar file to temp file
						archiveFile.read(buf, 0, sz);
						save.write(buf, 0, sz);

						sz2 -= sz;
						yieldEvents(0);
					}
				}

			 }

			 // close buffers and streams
			 save.close();
			 archiveFile.close();

			 // delete tar file
			 (new File(archiveName)).delete();

			 // rename the temp file as
			 // the actual tar file
			 temp.renameTo(new File(archiveName));

			 // reopen archive
			 archiveFile = new RandomAccessFile(archiveName, "r");
			 load();

		 }
		 catch (IOException ex) {
			 // the temp file is closed before the error is raised; a failure while closing is ignored
			 try {
				 if (save != null) {
					 save.close();
				 }
			 }
			 catch (IOException ignore) {
			 }
			 fail(ex);
		 }
	 }

	 public void appendFile(String filePath, String entryName) throws ArchiveException{

		 if (isBusy())
			 fail(125, "Component is busy.");

		 if (gzipped) {
			 fail(121, ".tar.gz files cannot be appended to.");
		 }

		 try {

			 int len;
			 processed = 0;

			 totalSize = (int) (new File(filePath)).length();

			 if (state != 1) {
				 load();
			 }
			 state = 2;

			 // close the tar file
			 archiveFile.close();

			 // reopen the tar file in read/write mode
			 archiveFile = new RandomAccessFile(archiveName, "rw");

			 TarEntry entry = new TarEntry();
			 entry.name = entryName;
			 File f = new File(filePath);
			 entry.mtime = f.lastModified();
			 if (isDirectoryPath(filePath)) {
				 entry.size = 0;
			 }
			 else {
				 entry.size = f.length();
			 }

			 if ( !(new File(filePath).exists())) {
				 throw new ArchiveException2(111, "File not found: "+filePath);
			 }

			 // build header information
			 byte[] hdr = buildHeader(entry);

			 // write header at the end of the last entry, over the end-of-archive blocks that may follow it
			 TarEntry last = entries.isEmpty() ? null : (TarEntry) entries.lastElement();
			 archiveFile.seek(last == null ? 0 : last.headerOffset + (last.size + 511) / 512 * 512);
			 archiveFile.write(hdr);

			 if (streamOutput) {
				 reportProgress(hdr, hdr.length, archiveName, processed);
			 }

			 if (isDirectoryPath(filePath)) {
				 return;
			 }

			 // read source in blocks writing and reporting
			 FileInputStream fi = new FileInputStream(filePath);
			 byte[] buf = new byte[bufferSize];

			 try {
				 while ( (len = fi.read(buf, 0, bufferSize)) != -1) {
					 processed+= len;

					 if (streamOutput) {
						 reportProgress(buf, len, archiveName, processed);
					 }
					 else {
						 // just to keep user apprised of the operation status
						 reportProgress(null, 0, archiveName, processed);
					 }

					 archiveFile.write(buf, 0, len);
					 yieldEvents(0);
				 }
			 }
			 finally {
				 fi.close();
			 }

			 // pad to 512 bytes (since read in was a multiple this will be relative positive)
			 int n = (int) (512 - (f.length() % 512));

			 // this was a multiple of 512
			 if (n == 512) {
				 n = 0;
			 }

			 byte[] padv = new byte[n];

			 for (int j=0; j<n; ++j) {
				 padv[j] = 0;
			 }

			 archiveFile.write(padv);

			 if (streamOutput) {
				 reportProgress(padv, n, archiveName, processed);
			 }

			 archiveFile.close();
			 state = 0;
			 load();  
		 }
		 catch (IOException ioe) {
			 fail(ioe);
		 }
		 finally {
			 if (state != 1) {
				 state = 0;
			 }
		 }
	 }

	 public void write() throws ArchiveException {
	 if (isBusy())
		 fail(125, "Component is busy.");

	 int i;
	 OutputStream tar = null;

	 try {
		 // is state correct for this action, can we write?
		 if (! (prepare())) {
			 return;
		 }

		 state = 2;

		 // setup output streams
		 FileOutputStream file = null;

		 if (!archiveName.equals("")) {
			 file = new FileOutputStream(archiveName);
		 }

		 if (gzipped) {
			 tar = new GzipOutputStream(file, encoding, this);
			 ((GzipOutputStream) tar).fileName = tarName(archiveName);
			 
			 ( (GzipOutputStream)tar).writeHeader();
		 }
		 else {
			 tar = file;
		 }

		 // append each selected file to tar
		 for (i = 0; i < count; ++i) {
			 if (selected[i]) {
				writeEntry(i, tar);
			 }
		 }

		 if (gzipped) {
			 ((GzipOutputStream) tar).finish();
		 }

		 if (tar != null) {
			 tar.close();
		 }

	 }

	 catch (IOException ioex) {
		 try {
			 if (tar != null) {
				 tar.close();
			 }
		 }
		 catch (Exception ex) {
		 }

		 fail(ioex);
	 }
	 finally {
		 state = 0;
	 }

 }

 public void onProgress(int processed, int percent) {
	 if (observer != null) {
		 observer.fireProgress(null, "", processed, percent);
	 }
	 try {
		 yieldEvents(0);
	 }
	 catch (ArchiveException e) {
		 // kept and rethrown once the copy in rebuildTemp has finished
		 pendingError = e;

	 }
 }

 private void rebuildTemp() throws ArchiveException , IOException{

	 // the copy made by an earlier load is closed by now and is not kept
	 if (!tempPath.equals("")) {
		 new File(tempPath).delete();
	 }

	 File temp = File.createTempFile("tmp", ".tmp");
	 temp.deleteOnExit();
	 tempPath = temp.getCanonicalPath();
     ProgressForwarder df = new ProgressForwarder(this);
     ArchiveCopier ac = new ArchiveCopier(df, this);
	 pendingError = null;
	 ac.setArchiveName(archiveName);
	 ac.setFilePath(tempPath);
	 ac.decompress();
	 if (pendingError != null) {
		 throw pendingError;
	 }
 }

 // --------------------------------------------------
 // interface methods
 // --------------------------------------------------

 public void load() throws ArchiveException{
	 if (isBusy())
		 fail(125, "Component is busy.");

	 long seek = 0;

	 if (archiveName.equals("")) {
		 fail(119, "A valid archive filename must be specified.");
	 }

	 // open the file in "r" mode
	 try {

		 // close existing archiveFile if any
		 if (archiveFile != null) {
			 archiveFile.close();
		 }

		 state = 1;
	     if (gzipped) {
			 rebuildTemp();
			 archiveFile = new RandomAccessFile(tempPath, "r");
		 }
		 else {
			 archiveFile = new RandomAccessFile(archiveName, "r");
		 }

		 // read TarEntries
		 entries = new Vector();
		 TarEntry entry;

		 // if archive length is 0 then pt fwd is skipped in loop
		 if (archiveFile.length() == 0) {
			 seek = -1;
		 }

		 while (seek != -1) {
			 // move to seek, look for null
			 archiveFile.seek(seek);

			 // new entry
			 entry = new TarEntry();

			 // headerOffset is after header
			 entry.headerOffset = seek + 512;

			 entry.name = readName();

			 // a header with an empty name ends the archive
			 if (entry.name.equals("")) {
				 break;
			 }

			 // size - 12 bytes from DEC pt of seek
			 entry.size = parseOctal(seek + 124, 12);

			 // mtime - 12 bytes from DEC pt of seek
			 entry.mtime = parseOctal(seek + 136, 12);

			 // checksum - 8 bytes from DEC pt of seek
			 entry.checksum = parseOctal(seek + 148, 8);

			 // add to vector
			 entries.add(entry);

			 // where is next entry in seek?
			 seek = nextHeaderOffset(seek, entry.size);
		 }
		 
		 // update names and paths
		 count = entries.size();
		 names = new String[count];
		 paths = new String[count];
		 uncompressedSizes = new int[count];
		 compressedSizes = new int[count];

		 for (int i=0; i<count;++i) {
			 names[i] = toArchiveSeparators( ( (TarEntry) entries.elementAt(i)).name);

			 paths[i] = toNativeSeparators( ( (TarEntry) entries.elementAt(i)).name);
			 uncompressedSizes[i] = (int) ( (TarEntry) entries.elementAt(i)).size;
			 compressedSizes[i] = uncompressedSizes[i];
		 }
	 }
	 catch (IOException ex) {
		 setCount(0);
		 release();
		 fail(ex);
	 }

 }

 // --------------------------------------------------
 // public properties
 // --------------------------------------------------

 public long getTime(int i) {

	 if (state != 1 && state != 3)  {
		 return 0;
	 }

	 try {
		 return ( ( (TarEntry) entries.get(i)).mtime * 1000);
	 }
	 catch (Exception ex) {
		 return 0;
	 }
 }

 // --------------------------------------------------
 // non-property methods
 // --------------------------------------------------

 public void extractEntry(int i) throws ArchiveException{
	 TarEntry entry = (TarEntry) entries.get(i);
     ArchiveEntryStream aes = new ArchiveEntryStream(archiveFile, entry.headerOffset, entry.size);
     extractFile(paths[i], names[i], aes, entry.mtime * 1000, i);
 }

 public void finish() throws IOException{
	 if (archiveFile != null) {
		 archiveFile.close();
	 }
	 entries = null;
 }
 
}

/*
 * Compresses one file into a gzip archive, or restores one file from such an archive, using the
 * settings in ArchiveContext. compress reads filePath in bufferSize chunks into a GzipOutputStream
 * whose header carries headerName and the file's modification time. The copier is passed to that
 * stream as its Archivable listener, so the compressed bytes come back through onData as progress
 * events. decompress and readHeader open archiveName with an ArchiveInputStream and take the
 * stored name and time from its header, and decompress then hands the stream to extract. Empty
 * names are filled in by the two default-name helpers at the end.
 */
package $core$ipworkszip$50$1285;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/* This class manages compression and 
   decompression of a single file (gzip).
*/

public class ArchiveCopier extends ArchiveContext implements Archivable {

  public String headerName = "";
  public String filePath   = "";
  public long   fileTime   = 0;

  /**
   * Events reach the observer only when listener is an ArchiveEventListener; any other object
   * leaves observer null, so every report is dropped.
   */
  public ArchiveCopier(Object listener, Object context) {
    super(context);
    if (listener instanceof ArchiveEventListener) {
      observer = (ArchiveEventListener) listener;
    }
  }

  /**
   * Called by BufferedOutput for each block written to the archive, so observers receive the
   * compressed bytes together with the current input count.
   */
  public void onData(byte[] data, int offset, int len) {
    reportProgress(data, len, archiveName, processed);
  }

  /**
   * The name is stored with forward slashes and without any drive prefix. setFilePath, in
   * contrast, refuses changes only while state is 2.
   */
  public void setHeaderName(String s) throws ArchiveException {
    if (isBusy()) fail(125, "Component is busy.");
    headerName = toArchiveSeparators(s);
  }

  public void setFilePath(String s) throws ArchiveException {
    if (this.state == 2) fail(125, "Component is busy.");
    filePath = toNativeSeparators(s);
  }

  public void compress() throws ArchiveException {
    IOException savedIOE = null;
    FileOutputStream fos = null;
    FileInputStream fis = null;
    if (isBusy()) fail(125, "Component is busy.");
    try {

      // A false result means the archive exists and the overwrite was declined, so nothing is
      // compressed.
      if (prepareOutput()) {

        if (!archiveName.equals("")) {
          if (new File(archiveName).getCanonicalPath().equals(
            new File(filePath).getCanonicalPath())) {
            fail(112, "File cannot be compressed to itself.");
          }
        }

        // totalSize is the source length, so the percent in progress events tracks the input bytes
        // read.
        totalSize = (int) new File(filePath).length();

        state = 2;
        reportBeginFile(0);

        // With no archive name the stream gets a null output, and BufferedOutput then only
        // forwards the bytes to onData.
        fos = (archiveName.equals("") ? null : 
          new FileOutputStream(archiveName));

        GzipOutputStream dos = new GzipOutputStream(fos, encoding, this);

        fis = new FileInputStream(filePath);

        /* GZIP header information
         */ 

        if (headerName.equals("")) {
          headerName = defaultCompressName();
        }

        dos.fileName = headerName;

        dos.setModifiedTime((new File(filePath)).lastModified());

        dos.writeHeader();

        dos.setLevel(level);

        byte[] data = new byte[bufferSize];
        int bytesRead = 0;

        while ((bytesRead = fis.read(data, 0, bufferSize)) > 0) {
          processed += bytesRead;
          if (!streamOutput) reportProgress(null, 0, archiveName, processed);
          dos.write(data, 0, bytesRead);
          yieldEvents(0);
        }

        // finish writes the deflate tail and the gzip trailer; close then closes the archive
        // stream through BufferedOutput.
        dos.finish();
        fis.close();
        dos.close();
        state = 1;
        reportEndFile(0);
      }
    }
    catch (IOException ioex) {
      savedIOE = ioex;
      // Both files are closed before the error is raised. A failure while closing is ignored.
      try {
        if (fis != null) fis.close();
        if (fos != null) fos.close();
      }
      catch (IOException ignore) { }
    }
    finally {
      // state returns to 1 after both success and failure, and a saved IOException is rethrown
      // here as an ArchiveException2.
      state = 1;
      if (savedIOE != null) fail(savedIOE);
    }
  }

  public void decompress() throws ArchiveException {
    ArchiveInputStream tin = null;
    if (isBusy()) fail(125, "Component is busy.");
    if (archiveName.equals("")) {
      fail(119, "A valid archive filename must be specified.");
    }
    try {
      processed = 0;
      // Here totalSize is the archive length, not the length of the restored file.
      totalSize = (int) new File(archiveName).length();

      state = 3;
      reportBeginFile(0);

      tin = new ArchiveInputStream(new FileInputStream(archiveName));

      tin.readHeader();
      headerName = tin.fileName;

      if (filePath.equals("")) {
        filePath = defaultDecompressName();
      }

      fileTime = tin.getModifiedTime();
      
      extract(filePath, headerName, tin, tin.getModifiedTime(), 0);

      state = 1;

      reportEndFile(0);
    }
    catch (IOException ioex) {
      try {
        if (tin != null) tin.close();
      }
      catch (Exception ignore) { }
      finally {
        fail(ioex);
      }
    }
    finally {
      // Unlike compress, decompress leaves state at 0 when it ends.
      state = 0;
    }
  }

  /**
   * Reads only the header fields and extracts nothing. filePath is cleared, so a later decompress
   * derives the output name from headerName.
   */
  public void readHeader() throws ArchiveException {
    ArchiveInputStream tin = null;
    IOException savedIOE = null;
    if (isBusy()) fail(125, "Component is busy.");
    if (archiveName.equals("")) {
      fail(119, "A valid archive filename must be specified.");
    }
    try {
      tin = new ArchiveInputStream(new FileInputStream(archiveName));
      tin.readHeader();
      headerName = tin.fileName;
      filePath = "";
      fileTime = tin.getModifiedTime();
    }
    catch (IOException ioex) { savedIOE = ioex; }
    finally {
      try {
        if (tin != null) tin.close();
      }
      catch (IOException ignore) { }
      if (savedIOE != null) throw new ArchiveException2(savedIOE);
    }
  }

  public void finish() { }

  /**
   * Prefers the base name of filePath. With no filePath, "data.gz" gives "data", while "a.gz" is
   * too short for the check and gives "a.gz.zipped".
   */
  private String defaultCompressName() {
    String archExt = ".zipped", srcExt = ".gz";
    String name = archiveName + archExt;
    if (!filePath.equals("")) {
      name = filePath;
    }
    else if (archiveName.length() > 4 && archiveName.substring(
      archiveName.length() - 3).equals(srcExt)) {
      name = archiveName.substring(0, archiveName.length() - 3);
    }
    return baseName(name);
  }

  /**
   * Prefers the stored headerName. Otherwise "log.gz" gives "log" and any other name gets
   * ".unzipped" appended. Only the base name is returned, so folder parts of the stored name are
   * dropped.
   */
  private String defaultDecompressName() {
    String srcExt = ".gz", archExt = ".unzipped";
    String name = archiveName + archExt;
    if (!headerName.equals("")) {
      name = headerName;
    }
    else if (archiveName.length() > 4 && 
      archiveName.substring(archiveName.length() - 3).equals(srcExt)) {
      name = archiveName.substring(0, archiveName.length() - 3);
    }
    return baseName(name);
  }

}

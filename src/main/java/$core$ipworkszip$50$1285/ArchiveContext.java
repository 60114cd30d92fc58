/*
 * Holds the shared settings, progress counters and event reporting for one archive run, and
 * supplies the steps that subclasses chain together. prepareOutput checks the target and creates
 * its folders, extract copies a decoded stream to a file while reporting progress, and fail ends a
 * run by throwing an ArchiveException2. The state field drives isBusy, which setStreamOutput,
 * setArchiveName and prepareOutput check before doing anything. Progress, overwrite, error and
 * begin/end events go to the observer and are dropped when it is null. The path helpers convert
 * between native separators and the forward slashes used for archive entry names.
 */
package $core$ipworkszip$50$1285;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*  This class defines an ArchiveContext, which is used to
    manage state and output during a compression/decompression
    operation.
*/

public abstract class ArchiveContext extends BaseComponent {

  /**
   * Run phase: isBusy treats 2 and 3 as busy, and release calls finish for any nonzero value
   * before resetting it to 0.
   */
  public int state = 0;

  public String encoding = "";

  /**
   * Static, so it is shared by every instance; it sets the chunk size for reads in extract and in
   * ArchiveCopier.compress.
   */
  public static int bufferSize = 1000;

  public ArchiveObserver observer = null;

  public final static char SEPARATOR = 
    File.separatorChar;

  /* True when the platform separator is a forward slash. */
  public final static boolean SLASH_SEPARATOR = '/' == SEPARATOR;

  /* By default, a given output process will allow files
     with the same names as those in the archive to be
     overwritten.
   */
  public boolean overwrite = true;

  /* Compression level (ranges from 1 to 6) */
  public int level;

  /* When true, the data itself is passed to progress events.
   */
  public boolean streamOutput = false;

  /**
   * processed counts bytes handled so far, and totalSize is the divisor for the percent in
   * reportProgress; a totalSize of 0 reports 0 percent.
   */
  public int processed = 0,
                totalSize = 0;

  public String archiveName = "";

  /* Busy while compressing or decompressing.
   */

  public boolean isBusy() {
    return state == 2 || state == 3;
  }

  public ArchiveContext(Object context) {
    super(context);
    initialize(0);
  }

  /**
   * Never returns normally: it runs cleanup and then throws, so statements after a fail call are
   * not reached.
   */
  public void fail(int code, String msg) throws ArchiveException2 {
    cleanup();
    throw new ArchiveException2(code, msg);
  }

  public void fail(IOException e) throws ArchiveException2 {
    cleanup();
    throw new ArchiveException2(e);
  }

  private void cleanup() {
    /* This method gets called before exiting owing
       to an exception.
     */
  }

  /**
   * finish runs only when a run has started, and its IOException is swallowed so that state is
   * still reset to 0.
   */
  public void release() {
    if (state != 0) {
      try {
        finish();
      }
      catch (IOException e) { }
    }
    state = 0;
  }

  public abstract void finish() throws IOException;

  /**
   * Out-of-range values are clamped, not rejected: 0 becomes 1 and 9 becomes 6.
   */
  public void setLevel(int level) throws ArchiveException {
    this.level = level;
    if (this.level < 1) {
      this.level = 1;
    }
    if (this.level > 6) {
      this.level = 6;
    }
  }

  public void setStreamOutput(boolean stream) throws ArchiveException {
    if (isBusy()) {
      fail(125, "Component is busy.");
    }

    this.streamOutput = stream;
  }

  public void setArchiveName(String name) throws ArchiveException {
    if (isBusy()) {
      fail(125, "Component is busy.");
    }

    this.archiveName = name;
  }

  /**
   * fileName is an in/out array, so the observer may rename the target or veto the overwrite
   * through oc. A missing file returns true with no event. If the observer changed the name, true
   * is returned even when oc is false, because the new name is written instead.
   */
  public boolean confirmOverwrite(String[] fileName) throws IOException {
    String orig = fileName[0];
    File f = new File(fileName[0]);
    if (!f.exists()) return true;

    boolean[] oc = new boolean[1];
    oc[0] = overwrite;
    reportOverwrite(fileName, oc);

    if (orig.equals(fileName[0]) && !oc[0]) {
      return false;
    }
    else return true;
  }

  /**
   * Resets processed, then returns true when output may go ahead. An empty archive name is
   * accepted only with streaming on, and then returns true without touching the file system.
   * Otherwise the possibly renamed name is stored back and its parent folders are created.
   */
  public boolean prepareOutput() throws ArchiveException, IOException {
    if (isBusy()) {
      fail(125, "Component is busy.");
    }

    processed = 0;

    if (archiveName.equals("")) {
      if (!streamOutput) {
        fail(119, "No output would be produced."
          + " Specify an archive or enable streaming.");
      }
      else {
        return true;
      }
    }
    
    try {
      String[] s = new String[1];
      s[0] = archiveName;
      boolean g = confirmOverwrite(s);
      archiveName = s[0];
      if (g) createDirectories(archiveName);
      return g;
    }
    catch (IOException ioex) {
      fail(ioex);
    }
    return false;
  }


  /**
   * A name with no separator gives an empty dirName, so nothing is created.
   */
  public void createDirectories(String s) throws ArchiveException {
    String dir = dirName(s);
    if (!dir.equals("") && !new File(dir).exists()) {
      if (!new File(dir).mkdirs()) {
        fail(113, "Failed to create necessary directories.");
      }
    }
  }

  /**
   * An empty targetFile means stream-only: with streaming off the method returns at once, and with
   * it on the data is read and reported but not written. The target may not resolve to the archive
   * itself, and a declined overwrite skips the entry without an error.
   */
  public void extract(String targetFile, String name, InputStream is,
    long modifiedTime, int errorCode) throws ArchiveException,
      IOException {

    if (targetFile.equals("") && !streamOutput) return;

    FileOutputStream fos = null;

    if (!targetFile.equals("")) {
      if (new File(targetFile).getCanonicalPath().equals(
        new File(archiveName).getCanonicalPath())) {
        throw new IOException("Archive may not be overwritten when"
          + " decompressing.");
      }
      String[] s = new String[1];
      s[0] = targetFile;

      if (!confirmOverwrite(s)) {
        return;
      }
      else {
       targetFile = s[0];
      }
      fos = new FileOutputStream(targetFile);
    }

    byte[] data = new byte[bufferSize];
    int bytesRead = 0;

    // The target is closed also when reading or writing fails.
    try {
      // For an ArchiveInputStream, processed is taken from its bytesConsumed field instead of
      // summing bytesRead.
      while ((bytesRead = is.read(data, 0, bufferSize)) > 0) {
        if (is instanceof ArchiveInputStream) {
          processed = ((ArchiveInputStream) is).bytesConsumed;
        }
        else {
          processed += bytesRead;
        }
        if (streamOutput) {
          reportProgress(data, bytesRead, name, processed);
        }
        else {
          reportProgress(null, 0, name, processed);
        }

        if (!targetFile.equals("")) fos.write(data, 0, bytesRead);

        yieldEvents(0);
      }
      // A CRC failure on close is reported through the observer instead of thrown, so the written
      // file is kept and its date is still set.
      try {
        is.close();
      }
      catch (CrcException cre) {
        reportError("The CRC checksum is incorrect.", 
          errorCode, targetFile);
      }
    }
    finally {
      if (fos != null) fos.close();
    }

    if (!targetFile.equals("")) {
      // A failure to set the date is reported, not thrown.
      if (!new File(targetFile).setLastModified(modifiedTime)) {
        reportError("Unable to set file date.", errorCode, targetFile);
      }
    }
  }

  /**
   * Case-insensitive: "Encoding = UTF-8" gives index 9 for '=', so the text from index 10 is
   * trimmed to "UTF-8". Without '=' everything after the eighth character is used. Input shorter
   * than eight characters throws inside substring and is ignored, which leaves encoding unchanged.
   */
  public void parseEncoding(String s) throws ArchiveException {
    try {
      String s2 = s.toLowerCase();
      if (s2.substring(0, 8).equals("encoding")) {
        encoding = s.substring(
          Math.max(8, s2.indexOf("=") + 1)).trim();
      }
    }
    catch (Throwable t) { }
  }

  /**
   * The percent uses long arithmetic, so 100 * p cannot overflow; p 250 of totalSize 1000 gives
   * 25. When l is shorter than the buffer, a copy of exactly l bytes is sent. A null d with l 0 is
   * passed on as null.
   */
  public void reportProgress(byte[] d, int l, String n, int p) {
    if (observer == null) return;
    long percent = 0;
    if (totalSize != 0) {
      percent = 100 * (long) p / totalSize;
    }
    if (l != 0 && l < d.length) {
      byte[] b2 = new byte[l];
      System.arraycopy(d, 0, b2, 0, b2.length);
      observer.fireProgress(b2, n, p, (int) percent);
    }
    else {
      observer.fireProgress(d, n, p, (int) percent);
    }
  }

  public void reportOverwrite(String[] name, boolean[] overwrite) {
    if (observer != null) observer.fireOverwrite(name, overwrite);
  }

  public void reportError(String description, int code, String entry) {
    if (observer != null) observer.fireError(description, code, entry);
  }

  public void reportBeginFile(int abs_index) {
    if (observer != null) observer.fireBeginFile(abs_index);
  }

  public void reportEndFile(int abs_index) {
    if (observer != null) observer.fireEndFile(abs_index);
  }

  public String toNativeSeparators(
    String s) {
    return s.replace('/', SEPARATOR);
  }

  /**
   * Everything up to the last colon is dropped first, so on a platform whose separator is a
   * backslash, "C:\dir\a.txt" becomes "/dir/a.txt".
   */
  public String toArchiveSeparators(
    String s) {
    int colonIndex = s.lastIndexOf(':');
    if (colonIndex != -1) s = s.substring(colonIndex + 1);
    return s.replace(SEPARATOR, '/');
  }

  /**
   * Examples: "/a" gives "/", "a.txt" gives "", "dir/a.txt" gives "dir", and "C:\x" keeps the
   * separator as "C:\".
   */
  public String dirName(
    String s) {
    int i = lastSeparatorIndex(s);
    if (i == 0) {
      return s.substring(0, 1);
    }
    if (i == -1) {
      return "";
    }
    if (i > 1 && (s.charAt(i - 1) == ':')) {
      return s.substring(0, i + 1);
    }
    return s.substring(0, i);
  }

  public String baseName(
    String s) {
    int i = lastSeparatorIndex(s);
    if (i == -1) {
      return s;
    }
    else {
      return s.substring(i + 1);
    }
  }

  public int lastSeparatorIndex(
    String s) {
    /* Both backslash and forward slash count as separators.
     */
    int backslash = s.lastIndexOf('\\');
    int slash = s.lastIndexOf('/');
    return backslash > slash ? backslash : slash;
  }

}

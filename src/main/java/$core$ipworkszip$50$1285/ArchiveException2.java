/*
 * Builds an archive error from an IOException by matching its type, in a fixed order, to a message
 * prefix in describe and to an errorCode in the constructor. A type that matches none of the
 * checks gets a generic I/O message and code 150. The int constructor keeps the caller's code and
 * message as given.
 */
package $core$ipworkszip$50$1285;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An extension of ArchiveException that contains additional error information.</p>
 */

public class ArchiveException2 extends ArchiveException {

  public ArchiveException2(int errorCode, String msg) {
    super(msg);
    this.errorCode = errorCode;
  }

  private static String describe(IOException ioe) {
    String msg = ioe.getMessage();
    if (ioe instanceof InternalArchiveException) {
      return "An internal error has occurred: " + msg;
    }
    else if (ioe instanceof CrcException) {
      return "The checksum is incorrect: " + msg;
    }
    else if (ioe instanceof UserMessageException) {
      return msg;
    }
    else if (ioe instanceof HuffmanException) {
      return "The zip file is corrupt, or the password is incorrect: "
        + msg;
    }
    else if (ioe instanceof GzipFormatException) {
      return "The gzip file is corrupt or of a nonsupported format: "
        + msg;
    }
    else if (ioe instanceof TarFormatException) {
      return "The tar file is corrupt or of a nonsupported format: "
        + msg;
    }
    else if (ioe instanceof FileNotFoundException) {
      return "File access error: " + msg;
    }
    return "An I/O error has occurred: " + msg;
  }

  public ArchiveException2(IOException ioe) {
    super(describe(ioe));
 
    // These checks follow the same order as describe, so each exception gets a message and a code
    // from the same branch; a subclass matches the first listed type it extends.
    if (ioe instanceof InternalArchiveException) {
      errorCode = 199;
    }
    else if (ioe instanceof CrcException) {
      errorCode = 0;
    }
    else if (ioe instanceof UserMessageException) {
      errorCode = 105;
    }
    else if (ioe instanceof HuffmanException) {
      errorCode = 101;
    }
    else if (ioe instanceof GzipFormatException) {
      errorCode = 102;
    }
    else if (ioe instanceof TarFormatException) {
      errorCode = 103;
    }
    else if (ioe instanceof FileNotFoundException) {
      errorCode = 111;
    }
    else {
      errorCode = 150;
    }
  }

  public ArchiveException2() { }

}

/*
 * Converts between bytes and text, with a charset list chosen by mode. The constructor picks mode
 * 1, which adds ISO-2022-JP to the list, for a Japanese default locale, and mode 0 otherwise.
 * decode with a charset keeps its result only if the result encodes back to the same number of
 * bytes. If it does not, ISO-2022-JP is retried as SJIS, and every other charset falls back to
 * ISO-8859-1, which maps each byte to one character.
 */
package $core$ipworkszip$50$1285;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Vector;

/*
    Decodes and encodes text, falling back to other
    charsets when a conversion does not round-trip.
*/

public class AsciiUtil {

  /* Line break, space and tab bytes. */

  public final static byte[] CRLF = {13, 10};

  public final static byte[] SPACE = {' '};

  public final static byte[] TAB = {'\t'};

  public int mode;

  private String prefix;

  private String jisName;
  private static Vector defaultCharsets = new Vector();
  static {
     defaultCharsets.addElement("");
     defaultCharsets.addElement("US-ASCII");
  }
  private Vector charsets = new Vector();

  public AsciiUtil() {
    Locale l = Locale.getDefault();
    if (l.equals(Locale.JAPAN) ||
      l.equals(Locale.JAPANESE)) {
      setMode(1);
    }
    else {
      setMode(0);
    }
  }

  /**
   * Values outside 0 to 1 become 0, and each call replaces the charset list rather than adding to
   * it.
   */
  public void setMode(int i) {
    mode = (i >= 0 && i < 2 ? i : 0);
    charsets = new Vector();
    switch (mode) {
     case 0:
       prefix = null;
       jisName = null;
       charsets.addElement("");
       charsets.addElement("US-ASCII");
       break;
     case 1:
       jisName = "ISO-2022-JP";
       prefix = "";
       charsets.addElement("");
       charsets.addElement("US-ASCII");
       charsets.addElement(jisName);
       break;
    }
  }

  /**
   * The decoded text is kept only when encoding it back in enc gives len bytes. Otherwise
   * ISO-2022-JP is retried as SJIS, and any other charset falls back to ISO-8859-1.
   */
  public static String decode(byte[] b, int start, int len,
    String enc) {
    // An empty range returns "" without checking enc.
    if (len == 0) {
      return "";
    }

    String result = "";

    // An unknown charset leaves result empty and getBytes then throws, so the fallback below runs.
    try {
      result = new String(b, start, len, enc);
    }
    catch (Exception e) {
    }
    
    try {
      if (result.getBytes(enc).length == len) {
        return result;
      }
    }
    catch (Exception e) {
    }

    if (enc.equals("ISO-2022-JP")) {
      return decode (b, start, len, "SJIS");
    }
    else {
      return AsciiUtil.decode(b, start, len);
    }
  }

  public static String decode(byte[] b, String enc) {
    return decode(b, 0, b.length, enc);
  }

  public static String decode(byte[] b) {
    return new String(b);
  }

  /**
   * ISO-8859-1 turns each byte into one char, so no byte is lost; the platform default is used
   * only if that charset is missing.
   */
  public static String decode(byte[] b, int start, int len) {
    try {
      return new String(b, start, len, "ISO-8859-1");
    }
    catch (UnsupportedEncodingException uee) {
      return new String(b, start, len);
    }
  }

  /**
   * A null or empty enc uses the platform default, and an unknown charset is rethrown as
   * ArchiveException.
   */
  public static byte[] encode(String s, 
    String enc) throws ArchiveException {
    try {
      byte[] b = null;
      if (enc != null && enc.length() != 0) {
        b = s.getBytes(enc);
      }
      else {
        b = s.getBytes();
      }
      return b;
    }
    catch (Exception e) {
      throw new ArchiveException(e);
    }
  }

  public static byte[] encode(String s) {
    return s.getBytes();
  }
}

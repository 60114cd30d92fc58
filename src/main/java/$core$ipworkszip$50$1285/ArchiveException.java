package $core$ipworkszip$50$1285;

public class ArchiveException
    extends Exception {

  /**
   * The error code; 0 when none was given.
   */
  public int errorCode;

  /**
   * Constructor with a message parameter.
   * @param message the detail message
   */
  public ArchiveException(String message) {
    super(message);
  }

  /**
   * Wraps another exception, keeping its message.
   * @param e the cause
   */
  public ArchiveException(Exception e) {
    super(e.getMessage(), e);
  }

  /**
   * Default constructor.
   */
  public ArchiveException() {
  }
}

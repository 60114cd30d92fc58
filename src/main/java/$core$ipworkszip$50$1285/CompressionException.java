package $core$ipworkszip$50$1285;

public class CompressionException
    extends Exception {

  /**
   * Constructor with a message parameter.
   * @param message the detail message
   */
  public CompressionException(String message) {
    super(message);
  }

  /**
   * Default constructor.
   */
  public CompressionException() {
  }
}

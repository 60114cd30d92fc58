package $core$ipworkszip$50$1285;

/* Receives the data as it is written to the output. */

public interface Archivable {

  /**
   * Called with each chunk of output bytes, even when no output stream is set.
   */
  public void onData(byte[] b, int start, int len);

}

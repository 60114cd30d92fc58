package $core$ipworkszip$50$1285;

/**
 * CRC-32, as gzip and zip store it.
 */
public class Checksum extends java.util.zip.CRC32 {
}

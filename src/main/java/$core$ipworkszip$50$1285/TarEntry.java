/*
 * Holds the fields read from one tar header; headerOffset marks where the entry's data begins.
 */
package $core$ipworkszip$50$1285;

public class TarEntry {
	public String name;
	public long headerOffset;
	public long size;
	public long mtime;
	public long checksum;
}

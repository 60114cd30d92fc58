package $core$ipworkszip$50$1285;

import java.io.IOException;

/**
 * Where ZipArchiver writes an archive. putEntry ends the previous entry if finishEntry was not
 * called, as for directories, which have no data.
 */
public interface ArchiveOutput
{
    void setComment(String comment)
        throws ArchiveException;

    /**
     * An empty password writes the entries unencrypted.
     */
    void setPassword(byte[] password);

    void putEntry(ArchiveEntry entry)
        throws IOException, ArchiveException;

    /**
     * Uncompressed data of the current entry.
     */
    void write(byte[] b, int off, int len)
        throws IOException;

    void finishEntry()
        throws IOException;

    /**
     * Writes the central directory and the end record.
     */
    void finish()
        throws IOException;

    void close()
        throws IOException;
}

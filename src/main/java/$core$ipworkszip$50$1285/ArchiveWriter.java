package $core$ipworkszip$50$1285;

import java.io.IOException;

/**
 * Adds an entry to an existing archive: an entry of the same name is dropped first, the new one is
 * written after the kept data, where the old central directory stood, and finish() writes a
 * directory of the kept entries and the new one.
 */
public class ArchiveWriter extends ArchiveReader implements ArchiveOutput
{
    private ArchiveFileOutput out;

    public ArchiveWriter(String fileName, String encoding)
        throws IOException
    {
        super(fileName, encoding, "rw");
    }

    public void setComment(String comment)
        throws ArchiveException
    {
        this.comment = AsciiUtil.encode(comment, encoding);
    }

    public void putEntry(ArchiveEntry entry)
        throws IOException, ArchiveException
    {
        if (out == null)
        {
            boolean[] replaced = new boolean[count];
            for (int i = 0; i < count; i++)
            {
                replaced[i] = getEntry(i).name.equals(entry.name);
            }
            file.seek(compact(replaced, null));
            out = output();
            out.setPassword(password);
        }
        out.putEntry(entry);
    }

    public void write(byte[] b, int off, int len)
        throws IOException
    {
        out.write(b, off, len);
    }

    public void finishEntry()
        throws IOException
    {
        out.finishEntry();
    }

    public void finish()
        throws IOException
    {
        out.finish();
    }
}

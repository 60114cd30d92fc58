package $core$ipworkszip$50$1285;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Reads a zip archive through its end record and central directory, whose sizes it trusts over the
 * local headers, so data descriptors need no reading.
 */
public class ArchiveReader
{
    public int count;
    public RandomAccessFile file;
    private String fileName;
    public String encoding;
    private Vector entries = new Vector();
    /**
     * Where the central directory starts, that is where the entries' data ends.
     */
    private long directoryOffset;
    public byte[] comment;
    public byte[] password = new byte[0];

    public ArchiveReader(String fileName, String encoding)
        throws IOException
    {
        this(fileName, encoding, "r");
    }

    public ArchiveReader(String fileName, String encoding, String mode)
        throws IOException
    {
        // "rw" would create a missing file.
        if (!new File(fileName).isFile())
        {
            throw new FileNotFoundException(fileName);
        }
        this.fileName = fileName;
        this.encoding = encoding;
        file = new RandomAccessFile(fileName, mode);
        try
        {
            readDirectory();
        }
        catch (IOException e)
        {
            file.close();
            throw e;
        }
    }

    private static int getShort(byte[] b, int i)
    {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static long getInt(byte[] b, int i)
    {
        return getShort(b, i) | (long)getShort(b, i + 2) << 16;
    }

    private void readDirectory()
        throws IOException
    {
        // The end record is the last 22 bytes, unless a comment of up to 65535 bytes follows it.
        int tail = (int)Math.min(file.length(), 22 + 65535);
        byte[] b = new byte[tail];
        file.seek(file.length() - tail);
        file.readFully(b);
        int end = tail - 22;
        while (end >= 0 && getInt(b, end) != ArchiveStreamOutput.END)
        {
            end--;
        }
        if (end < 0)
        {
            throw new HuffmanException("No end of central directory found.");
        }
        count = getShort(b, end + 10);
        directoryOffset = getInt(b, end + 16);
        comment = Arrays.copyOfRange(b, end + 22, end + 22 + getShort(b, end + 20));

        byte[] d = new byte[(int)getInt(b, end + 12)];
        file.seek(directoryOffset);
        file.readFully(d);
        int p = 0;
        for (int i = 0; i < count; i++)
        {
            if (p + 46 > d.length || getInt(d, p) != ArchiveStreamOutput.CENTRAL)
            {
                throw new HuffmanException("The central directory is damaged.");
            }
            int flags = getShort(d, p + 8);
            int n = getShort(d, p + 28);
            int length = 46 + n + getShort(d, p + 30) + getShort(d, p + 32);
            ArchiveEntry e = new ArchiveEntry(AsciiUtil.decode(d, p + 46, n,
                (flags & 0x800) != 0 ? "UTF-8" : encoding.equals("") ? Charset.defaultCharset().name() : encoding));
            e.encrypted = (flags & 1) != 0;
            e.hasDataDescriptor = (flags & 8) != 0;
            e.method = getShort(d, p + 10);
            e.dosTime = (int)getInt(d, p + 12);
            e.crc = getInt(d, p + 16);
            e.compressedSize = getInt(d, p + 20);
            e.size = getInt(d, p + 24);
            e.offset = getInt(d, p + 42);
            e.record = Arrays.copyOfRange(d, p, p + length);
            entries.addElement(e);
            p += length;
        }
    }

    public ArchiveEntry getEntry(int i)
    {
        return (ArchiveEntry)entries.elementAt(i);
    }

    public void setPassword(byte[] password)
    {
        this.password = password;
    }

    /**
     * The entry's data, decrypted and inflated as needed. Closing the stream checks the CRC and
     * throws CrcException on a mismatch.
     */
    public InputStream openStream(ArchiveEntry e)
        throws IOException
    {
        byte[] h = new byte[30];
        file.seek(e.offset);
        file.readFully(h);
        if (getInt(h, 0) != ArchiveStreamOutput.LOCAL)
        {
            throw new HuffmanException("No local header for " + e.name + ".");
        }
        long start = e.offset + 30 + getShort(h, 26) + getShort(h, 28);
        InputStream in = new ArchiveEntryStream(file, start, e.compressedSize);
        StreamCipher cipher = null;
        if (e.encrypted)
        {
            cipher = new StreamCipher(password);
            cipher.readHeader(in, e);
        }
        if (e.method == 8)
        {
            ArchiveInputStream a = new ArchiveInputStream(cipher == null ? in : new EntryInput(in, cipher, null));
            a.expectedCrc = e.crc;
            return a;
        }
        else if (e.method == 0)
        {
            return new EntryInput(in, cipher, e);
        }
        throw new UserMessageException("Compression method " + e.method + " of " + e.name
            + " is not supported.");
    }

    /**
     * Decrypts with cipher, unless it is null, and, for a stored entry, checks its CRC at close.
     */
    private static class EntryInput extends FilterInputStream
    {
        private StreamCipher cipher;
        private ArchiveEntry stored;
        private CRC32 crc = new CRC32();

        private EntryInput(InputStream in, StreamCipher cipher, ArchiveEntry stored)
        {
            super(in);
            this.cipher = cipher;
            this.stored = stored;
        }

        public int read()
            throws IOException
        {
            byte[] b = new byte[1];
            return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
        }

        public int read(byte[] b, int off, int len)
            throws IOException
        {
            int n = in.read(b, off, len);
            if (n > 0)
            {
                if (cipher != null)
                {
                    cipher.decrypt(b, off, n);
                }
                crc.update(b, off, n);
            }
            return n;
        }

        public void close()
            throws IOException
        {
            in.close();
            if (stored != null && crc.getValue() != stored.crc)
            {
                throw new CrcException(stored.name);
            }
        }
    }

    /**
     * Moves the kept entries down over the dropped ones, in the order of their data so that none is
     * overwritten before it has moved, and keeps the directory order. Each entry's bytes run to the
     * next entry or to the directory, data descriptor included. Returns where the kept data ends.
     */
    public long compact(boolean[] dropped, BaseComponent owner)
        throws IOException, ArchiveException
    {
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++)
        {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return Long.compare(getEntry((Integer)a).offset, getEntry((Integer)b).offset);
            }
        });

        long to = count == 0 ? directoryOffset : getEntry(order[0]).offset;
        byte[] buf = new byte[64 * 1024];
        for (int k = 0; k < count; k++)
        {
            ArchiveEntry e = getEntry(order[k]);
            long from = e.offset;
            long length = (k + 1 < count ? getEntry(order[k + 1]).offset : directoryOffset) - from;
            if (dropped[order[k]])
            {
                continue;
            }
            for (long done = 0; from != to && done < length; )
            {
                int n = (int)Math.min(buf.length, length - done);
                file.seek(from + done);
                file.readFully(buf, 0, n);
                file.seek(to + done);
                file.write(buf, 0, n);
                done += n;
            }
            e.offset = to;
            to += length;
            if (owner != null)
            {
                owner.yieldEvents(0);
            }
        }

        Vector kept = new Vector();
        for (int i = 0; i < count; i++)
        {
            if (!dropped[i])
            {
                kept.addElement(getEntry(i));
            }
        }
        entries = kept;
        count = kept.size();
        return to;
    }

    /**
     * An output that continues the archive where the file stands, after its kept entries, with its
     * comment.
     */
    public ArchiveFileOutput output()
        throws IOException
    {
        ArchiveFileOutput out = new ArchiveFileOutput(file, encoding);
        out.entries = entries;
        out.comment = comment;
        return out;
    }

    /**
     * Rewrites the archive in place without the selected entries.
     */
    public void deleteSelected(boolean[] selected, BaseComponent owner)
        throws IOException, ArchiveException
    {
        file.close();
        file = new RandomAccessFile(fileName, "rw");
        file.seek(compact(selected, owner));
        output().finish();
    }

    public void close()
        throws IOException
    {
        file.close();
    }
}

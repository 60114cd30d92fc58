package $core$ipworkszip$50$1285;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Writes a zip archive front to back: local headers, data, central directory and end record. Every
 * byte goes through a BufferedOutput to the stream, when there is one, and to the Archivable. As
 * nothing is sought back, deflated entries end with a data descriptor (flag bit 3).
 */
public class ArchiveStreamOutput implements ArchiveOutput
{
    public static final int LOCAL = 0x04034b50;
    public static final int CENTRAL = 0x02014b50;
    private static final int DESCRIPTOR = 0x08074b50;
    public static final int END = 0x06054b50;

    private BufferedOutput sink;
    private String encoding;
    /**
     * Bytes written so far, or the file offset for a seekable output. Only whole arrays are
     * written, so the BufferedOutput holds nothing back and this is always exact.
     */
    public long position;
    public boolean seekable;
    public Vector entries = new Vector();
    public byte[] comment = new byte[0];
    private byte[] password = new byte[0];
    private ArchiveEntry current;
    private EncryptedDeflater deflater;
    private CRC32 crc;
    private long dataStart;

    public ArchiveStreamOutput(OutputStream out, String encoding, final Archivable listener)
    {
        this.encoding = encoding;
        sink = new BufferedOutput(out, new Archivable()
        {
            public void onData(byte[] b, int start, int len)
            {
                position += len;
                if (listener != null)
                {
                    listener.onData(b, start, len);
                }
            }
        });
    }

    private static void putShort(byte[] b, int i, int v)
    {
        b[i] = (byte)v;
        b[i + 1] = (byte)(v >> 8);
    }

    private static void putInt(byte[] b, int i, long v)
    {
        putShort(b, i, (int)v);
        putShort(b, i + 2, (int)(v >> 16));
    }

    public void setComment(String comment)
        throws ArchiveException
    {
        this.comment = AsciiUtil.encode(comment, encoding);
    }

    public void setPassword(byte[] password)
    {
        this.password = password;
    }

    /**
     * The central record is built here with the CRC and sizes left zero, and the local header is
     * taken from it; finishEntry fills them in.
     */
    public void putEntry(ArchiveEntry e)
        throws IOException, ArchiveException
    {
        finishEntry();
        if (!seekable && e.method == 8)
        {
            e.hasDataDescriptor = true;
        }
        // Only deflated entries carry data, so directories stay plain.
        e.encrypted = password.length > 0 && e.method == 8;
        int flags = (e.encrypted ? 1 : 0) | (e.hasDataDescriptor ? 8 : 0)
            | ("UTF-8".equalsIgnoreCase(encoding) ? 0x800 : 0);
        byte[] n = AsciiUtil.encode(e.name, encoding);
        int x = e.extra.length;
        byte[] r = new byte[46 + n.length + x];
        putInt(r, 0, CENTRAL);
        putShort(r, 4, 20);
        putShort(r, 6, 20);
        putShort(r, 8, flags);
        putShort(r, 10, e.method);
        putInt(r, 12, e.dosTime);
        putShort(r, 28, n.length);
        putShort(r, 30, x);
        System.arraycopy(n, 0, r, 46, n.length);
        System.arraycopy(e.extra, 0, r, 46 + n.length, x);
        e.record = r;
        e.offset = position;

        byte[] h = new byte[30 + n.length + x];
        putInt(h, 0, LOCAL);
        System.arraycopy(r, 6, h, 4, 26);
        System.arraycopy(r, 46, h, 30, n.length + x);
        sink.write(h, 0, h.length);

        current = e;
        dataStart = position;
        crc = new CRC32();
        e.size = 0;
        if (e.method == 8)
        {
            deflater = new EncryptedDeflater(sink);
            if (e.encrypted)
            {
                deflater.key = password;
                deflater.cipher = new StreamCipher(password);
                deflater.cipher.writeHeader(sink, e);
            }
        }
    }

    public void write(byte[] b, int off, int len)
        throws IOException
    {
        if (deflater == null)
        {
            throw new InternalArchiveException("Only deflated entries take data.");
        }
        crc.update(b, off, len);
        current.size += len;
        deflater.deflate(b, off, len);
    }

    public void finishEntry()
        throws IOException
    {
        if (current == null)
        {
            return;
        }
        if (deflater != null)
        {
            deflater.finish();
            deflater.deflater.end();
            deflater = null;
        }
        current.crc = crc.getValue();
        current.compressedSize = position - dataStart;
        putInt(current.record, 16, current.crc);
        putInt(current.record, 20, current.compressedSize);
        putInt(current.record, 24, current.size);
        endData(current);
        entries.addElement(current);
        current = null;
    }

    /**
     * Writes the data descriptor: the CRC and sizes as they stand in the central record.
     */
    public void endData(ArchiveEntry e)
        throws IOException
    {
        if (e.hasDataDescriptor)
        {
            byte[] d = new byte[16];
            putInt(d, 0, DESCRIPTOR);
            System.arraycopy(e.record, 16, d, 4, 12);
            sink.write(d, 0, d.length);
        }
    }

    public void finish()
        throws IOException
    {
        finishEntry();
        long start = position;
        for (int i = 0; i < entries.size(); i++)
        {
            ArchiveEntry e = (ArchiveEntry)entries.elementAt(i);
            putInt(e.record, 42, e.offset);
            sink.write(e.record, 0, e.record.length);
        }
        byte[] end = new byte[22 + comment.length];
        putInt(end, 0, END);
        putShort(end, 8, entries.size());
        putShort(end, 10, entries.size());
        putInt(end, 12, position - start);
        putInt(end, 16, start);
        putShort(end, 20, comment.length);
        System.arraycopy(comment, 0, end, 22, comment.length);
        sink.write(end, 0, end.length);
        sink.flush();
    }

    public void close()
        throws IOException
    {
        sink.close();
    }
}

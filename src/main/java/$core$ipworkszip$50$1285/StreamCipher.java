package $core$ipworkszip$50$1285;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * The traditional zip encryption: three keys set up from the password and advanced with every
 * plain byte. Each encrypted entry starts with a 12-byte header whose last plain byte lets a
 * reader check the password.
 */
public class StreamCipher
{
    private static final int[] CRC_TABLE = new int[256];
    private static final SecureRandom RANDOM = new SecureRandom();

    static
    {
        for (int n = 0; n < 256; n++)
        {
            int c = n;
            for (int k = 0; k < 8; k++)
            {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    private int key0 = 0x12345678;
    private int key1 = 0x23456789;
    private int key2 = 0x34567890;

    public StreamCipher(byte[] password)
    {
        for (int i = 0; i < password.length; i++)
        {
            updateKeys(password[i]);
        }
    }

    private static int crc(int c, byte b)
    {
        return CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
    }

    public byte nextKeyByte()
    {
        int t = (key2 & 0xffff) | 2;
        return (byte)((t * (t ^ 1)) >>> 8);
    }

    /**
     * Takes the plain byte.
     */
    public void updateKeys(byte b)
    {
        key0 = crc(key0, b);
        key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
        key2 = crc(key2, (byte)(key1 >>> 24));
    }

    public void decrypt(byte[] b, int off, int len)
    {
        for (int i = off; i < off + len; i++)
        {
            b[i] ^= nextKeyByte();
            updateKeys(b[i]);
        }
    }

    /**
     * What readers expect in the last header byte: with a data descriptor (Info-ZIP's rule) the
     * high byte of the DOS time, otherwise the high byte of the CRC.
     */
    private static int checkByte(ArchiveEntry e)
    {
        return e.hasDataDescriptor ? (e.dosTime >> 8) & 0xff : (int)(e.crc >>> 24);
    }

    public void writeHeader(CompressedSink out, ArchiveEntry e)
        throws IOException
    {
        byte[] h = new byte[12];
        RANDOM.nextBytes(h);
        h[11] = (byte)checkByte(e);
        for (int i = 0; i < h.length; i++)
        {
            byte b = h[i];
            h[i] = (byte)(b ^ nextKeyByte());
            updateKeys(b);
        }
        out.write(h, 0, h.length);
    }

    public void readHeader(InputStream in, ArchiveEntry e)
        throws IOException
    {
        byte[] h = new byte[12];
        new DataInputStream(in).readFully(h);
        decrypt(h, 0, h.length);
        if ((h[11] & 0xff) != checkByte(e))
        {
            throw new UserMessageException("The password is incorrect.");
        }
    }
}

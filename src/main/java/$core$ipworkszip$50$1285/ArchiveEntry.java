package $core$ipworkszip$50$1285;

import java.util.Calendar;

/**
 * One entry of a zip archive. The time is kept as the archive stores it: the DOS date in the high
 * 16 bits and the DOS time in the low 16, in local time and in steps of 2 seconds.
 */
public class ArchiveEntry
{
    public String name;
    public byte[] extra = new byte[0];
    /**
     * 0 stored, 8 deflated.
     */
    public int method;
    public long size;
    public long compressedSize;
    public long crc;
    /**
     * The CRC and sizes follow the data (flag bit 3) instead of standing in the local header.
     */
    public boolean hasDataDescriptor;
    public boolean encrypted;
    /**
     * Where the local header starts in the archive.
     */
    public long offset;
    /**
     * The central directory record, as read, or as built once the data is written.
     */
    public byte[] record;
    public int dosTime;

    public ArchiveEntry(String name)
    {
        this.name = name;
    }

    /**
     * Times before 1980, which DOS cannot hold, become 1980-01-01 00:00.
     */
    public void setTime(long time)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        if (c.get(Calendar.YEAR) < 1980)
        {
            dosTime = (1 << 21) | (1 << 16);
            return;
        }
        dosTime = (c.get(Calendar.YEAR) - 1980) << 25
            | (c.get(Calendar.MONTH) + 1) << 21
            | c.get(Calendar.DAY_OF_MONTH) << 16
            | c.get(Calendar.HOUR_OF_DAY) << 11
            | c.get(Calendar.MINUTE) << 5
            | c.get(Calendar.SECOND) >> 1;
    }

    public long getTime()
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1980 + (dosTime >>> 25), ((dosTime >> 21) & 15) - 1, (dosTime >> 16) & 31,
              (dosTime >> 11) & 31, (dosTime >> 5) & 63, (dosTime & 31) * 2);
        return c.getTimeInMillis();
    }

    /**
     * For an entry with no source file: it takes the current time, and as its CRC is not known
     * before its data, the CRC and sizes follow the data. That also lets an encryption header be
     * checked against the time instead of the CRC.
     */
    public void prepare()
    {
        setTime(System.currentTimeMillis());
        hasDataDescriptor = true;
    }
}

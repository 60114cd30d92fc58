package $core$ipworkszip$50$1285;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * Writes a zip archive into a file from its current position. The CRC and sizes, known after the
 * data, are written back into the local header, unless the entry asks for a data descriptor.
 * finish() cuts the file after the end record, so no older bytes remain.
 */
public class ArchiveFileOutput extends ArchiveStreamOutput
{
    private RandomAccessFile file;

    public ArchiveFileOutput(RandomAccessFile file, String encoding)
        throws IOException
    {
        // The channel stream writes at the file's own position, and closing it closes the file.
        super(Channels.newOutputStream(file.getChannel()), encoding, null);
        this.file = file;
        position = file.getFilePointer();
        seekable = true;
    }

    public void endData(ArchiveEntry e)
        throws IOException
    {
        if (e.hasDataDescriptor)
        {
            super.endData(e);
            return;
        }
        file.seek(e.offset + 14);
        file.write(e.record, 16, 12);
        file.seek(position);
    }

    public void finish()
        throws IOException
    {
        super.finish();
        file.setLength(position);
    }
}

/*
 * Writes archives that always contain a "META-INF/" folder entry and a "META-INF/MANIFEST.MF"
 * entry. write finds them case-insensitively, inserts any missing one at the front by shifting the
 * table, and points the manifest entry at the manifest path when one is set. writeEntry consumes
 * flags set by write: it emits the folder entry once with a 4-byte extra field, and emits a
 * generated minimal manifest when no manifest file is given. load records the manifest entry's
 * path and fails without one, and extractEntry redirects that entry to the manifest path.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;

public class ManifestZipWriter extends ZipArchiver
{
    private byte[] header;

    // extra field with id 0xCAFE (little-endian) and no data
    private void initHeader() {
        header = new byte[4];
        header[0] = -2;
        header[1] = -54;
        header[2] = 0;
        header[3] = 0;
    }
    
    public String manifest = "";
    private boolean writeDirectory;
    private boolean defaultManifest;

    /**
     * The superclass receives a new bare Object rather than the listener; the listener becomes the
     * observer only if it implements ManifestCallback.
     */
    public ManifestZipWriter(Object listener, Object context)
    {
        super(new Object(), context);
        initHeader();
        encoding = "UTF-8";
        if (listener instanceof ManifestCallback)
        {
            observer = (ManifestCallback)listener;
        }
    }

    private byte[] manifestBytes()
    {
        // The blank line ends the main section of the generated manifest.
        return AsciiUtil.encode("Manifest-Version: 1.0\n\n");
    }

    public void setManifest(String newValue)
        throws ArchiveException
    {
        // Only state 2 is rejected, unlike the isBusy check used elsewhere.
        if (state == 2)
        {
            fail(125, "Component is busy.");
        }

        manifest = toArchiveSeparators(newValue);
    }

    public void write()
        throws ArchiveException
    {
        if (isBusy())
        {
            fail(125, "Component is busy.");
        }

        // Comparison is case-insensitive and also accepts a leading "/"; the scan stops once both
        // entries are found.
        int metaIdx = -1, mfIdx = -1;
        for (int i = 0; i < count; i++)
        {
            if (metaIdx != -1 && mfIdx != -1)
            {
                break;
            }

            if (names[i].toUpperCase().equals("META-INF/"))
            {
                metaIdx = i;
            }
            else if (names[i].toUpperCase().equals("/META-INF/"))
            {
                metaIdx = i;
            }
            else if (names[i].toUpperCase().equals("META-INF/MANIFEST.MF") || 
                     names[i].toUpperCase().equals("/META-INF/MANIFEST.MF"))
            {
                mfIdx = i;
            }
        }

        int newItems = 0;
        if (metaIdx == -1)
        {
            newItems++;
        }
        if (mfIdx == -1)
        {
            newItems++;
        }

        // setCount adds the slots at the end and resets every size to -1, so sizes need no
        // shifting. With 3 entries and neither present, newItems is 2 and count becomes 5.
        setCount(count + newItems);

        if (newItems != 0)
        {
            // Copying runs from the end backwards so no entry is overwritten before it moves: in
            // the example, entries 0..2 move to 2..4, the folder goes to 0 and the manifest to 1.
            // metaIdx is not adjusted because it is only tested against -1 afterwards.
            for (int i = count - 1; i >= newItems; i--)
            {
                names[i] = names[i - newItems];
                paths[i] = paths[i - newItems];
            }
            // An existing manifest moves with the shift.
            if (mfIdx != -1)
            {
                mfIdx += newItems;
            }

            if (metaIdx == -1)
            {
                names[0] = "META-INF/";
                paths[0] = "";
            }
            if (mfIdx == -1)
            {
                int idx = 0;
                if (metaIdx == -1)
                {
                    idx = 1;
                }
                names[idx] = "META-INF/MANIFEST.MF";
                paths[idx] = manifest;
                mfIdx = idx;
            }
        }

        if (!manifest.equals(""))
        {
            // A set manifest path also replaces the path of a manifest entry that was already
            // present.
            paths[mfIdx] = manifest;
        }

        // Both flags are set on every write and cleared in writeEntry after first use.
        // defaultManifest is true when the manifest entry has no file, so generated content is
        // written instead.
        writeDirectory = true;
        defaultManifest = paths[mfIdx].equals("");
        super.write();
    }

    public void load()
        throws ArchiveException
    {
        super.load();
        manifest = "";

        // manifest is taken from the paths slot of the first entry named META-INF/MANIFEST.MF,
        // ignoring case; if there is none, the load ends with error 120.
        for (int i = 0; i < count; i++)
        {
            String p = names[i].toUpperCase();
            if (p.equals("META-INF/MANIFEST.MF") || 
                p.equals("/META-INF/MANIFEST.MF"))
            {
                manifest = paths[i];
                return;
            }
        }
        fail(120, "The jar file does not contain a manifest.");
    }

    public void writeEntry(final int idx, ArchiveOutput out)
        throws ArchiveException, IOException
    {
        // Only the exact name "META-INF/" gets the folder entry with the extra header and no data;
        // a "/META-INF/" name, or a second folder entry after the flag is cleared, goes to the
        // superclass.
        if (writeDirectory && names[idx].toUpperCase().equals("META-INF/"))
        {
            reportBeginFile(idx);
            writeDirectory = false;
            ArchiveEntry ze = new ArchiveEntry("META-INF/");
            ze.extra = header;
            // deflate
            ze.method = 8;
            ze.prepare();
            out.putEntry(ze);
            out.finishEntry();
            reportEndFile(idx);
        }
        else if (defaultManifest && names[idx].toUpperCase().equals("META-INF/MANIFEST.MF"))
        {
            reportBeginFile(idx);
            defaultManifest = false;
            ArchiveEntry ze = new ArchiveEntry("META-INF/MANIFEST.MF");
            // deflate
            ze.method = 8;
            ze.prepare();
            out.putEntry(ze);
            final byte[] temp = manifestBytes();
            out.write(temp, 0, temp.length);
            out.finishEntry();
            reportEndFile(idx);
        }
        else
        {
            super.writeEntry(idx, out);
        }
    }

    public void extractEntry(int idx)
        throws ArchiveException
    {
        final String p = names[idx].toUpperCase();
        if ((p.equals("META-INF/MANIFEST.MF") ||
             p.equals("/META-INF/MANIFEST.MF")) &&
            !manifest.equals(""))
        {
            try
            {
                // The manifest path serves both as the target path and as the entry name, with
                // data and time read from the reader's entry idx.
                extractFile(manifest,
                            manifest, 
                            reader.openStream(reader.getEntry(idx)), 
                            reader.getEntry(idx).getTime(), idx);
            }
            catch (IOException e)
            {
                fail(e);
            }
        }
        else
        {
            super.extractEntry(idx);
        }
    }

    public void reset()
        throws ArchiveException
    {
        // The superclass reset sets encoding to "", so UTF-8 is restored after it.
        super.reset();
        setManifest("");
        encoding = "UTF-8";
    }
}

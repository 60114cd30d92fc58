/*
 * Keeps a table of archive entries as parallel arrays: names inside the archive, native file
 * paths, sizes and selection flags, with only the first count slots meaningful. addFiles takes a
 * snapshot of the canonical paths already present, then addPath, addDirectory and addFile append
 * entries through setCount and setName. prepare, extractAll and extractMatching mark the selected
 * entries and total their sizes before the subclass's write or extractEntry runs. The extract
 * loops set state to 3 while running and put it back to 1 afterwards. Most mutating setters first
 * reject a busy component and call release.
 */
package $core$ipworkszip$50$1285;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AbstractArchive extends ArchiveContext
{
    /**
     * Entry names use archive separators (see setName) while paths hold native file paths; both
     * arrays can be longer than count because setCount adds slack, and slots past count may hold
     * stale values.
     */
    public String[] names = new String[0];
    public String[] paths = new String[0];
    public String rootPath = "";
    /**
     * Both size arrays are reallocated to exactly count on every setCount and filled with -1,
     * which the getters also return for an unknown size or a bad index.
     */
    public int[] uncompressedSizes = new int[0];
    public int[] compressedSizes = new int[0];
    public int count = 0;
    /**
     * May be longer than count after a shrink; only the first count flags are read.
     */
    public boolean[] selected = new boolean[0];
    /**
     * A "|"-separated list of patterns, interpreted by matchesAny.
     */
    public String excludePattern = "";
    public boolean recurseSubdirs;
    /**
     * Paths and patterns compare case-sensitively where the platform separator is a slash.
     */
    public boolean caseSensitive = SLASH_SEPARATOR;
    /**
     * Extra slots added whenever names and paths must grow, so appending one entry at a time does
     * not reallocate on every call.
     */
    public static int growStep = 256;

    public AbstractArchive(Object context)
    {
        super(context);
        recurseSubdirs = true;
    }

    /**
     * Growing past capacity allocates newCount + growStep slots: from count 0, setCount(1)
     * allocates 257 slots, and the next 256 additions reuse them. Shrinking keeps the arrays and
     * their contents. The size arrays are rebuilt either way, so all known sizes are lost.
     */
    public void setCount(int newCount)
        throws ArchiveException
    {
        if (isBusy())
        {
            fail(125, "Component is busy.");
        }

        try
        {
            release();
            if (newCount > names.length)
            {
                String[] currentNames = names;
                String[] currentPaths = paths;

                names = new String[newCount + growStep];
                paths = new String[newCount + growStep];

                // Only the first count slots are copied; the loop below then fills every new slot
                // up to newCount with "".
                System.arraycopy(currentNames, 0, names, 0, count);
                System.arraycopy(currentPaths, 0, paths, 0, count);
            }
            for (int i = count; i < newCount; i++)
            {
                names[i] = "";
                paths[i] = "";
            }

            count = newCount;

            uncompressedSizes = new int[count];
            compressedSizes = new int[count];
            resetSizes();
        }
        catch (IOException e)
        {
            fail(e);
        }
    }

    public void setArchiveName(String newValue)
        throws ArchiveException
    {
        if (isBusy())
        {
            fail(125, "Component is busy.");
        }

        try
        {
            resetSizes();
            release();
            super.setArchiveName(newValue);
        }
        catch (IOException e)
        {
            fail(e);
        }
    }

    public void resetSizes()
        throws IOException
    {
        for (int i = 0; i < count; i++)
        {
            uncompressedSizes[i] = -1;
            compressedSizes[i] = -1;
        }
    }

    /**
     * Only state 3 is rejected here, and release and resetSizes are skipped in state 2. The index
     * is checked after release has already run.
     */
    public void setName(int idx, String newValue)
        throws ArchiveException
    {
        if (state == 3)
        {
            fail(125, "Component is busy.");
        }

        try
        {
            if (state != 2)
            {
                release();
                resetSizes();
            }

            if (idx < 0 || idx >= count)
            {
                fail(117, "Index out of range.");
            }
            // Names are stored with archive separators, unlike setPath, which stores native ones.
            names[idx] = toArchiveSeparators(newValue);
        }
        catch (IOException e)
        {
            fail(e);
        }
    }

    /**
     * Unlike setName, this has no busy check and does not call release or reset sizes.
     */
    public void setPath(int idx, String newValue)
        throws ArchiveException
    {
        if (idx < 0 || idx >= count)
        {
            fail(117, "Index out of range.");
        }
        paths[idx] = toNativeSeparators(newValue);
    }

    public void setExclude(String newValue)
        throws ArchiveException
    {
        if (isBusy())
        {
            fail(125, "Component is busy.");
        }

        excludePattern = newValue;
    }

    public void setRecurse(boolean newValue)
        throws ArchiveException
    {
        recurseSubdirs = newValue;
    }

    public boolean isRecurse()
    {
        return recurseSubdirs;
    }

    public void setRecurseSubdirs(boolean newValue)
        throws ArchiveException
    {
        if (isBusy())
        {
            fail(125, "Component is busy.");
        }

        recurseSubdirs = newValue;
    }

    /**
     * Unless it is empty, rootPath always ends with a separator, so extractFile can concatenate it
     * directly: "out" becomes "out" + SEPARATOR. The test is made on the raw value, but
     * endsWithSeparator accepts either kind of slash.
     */
    public void setPrefix(String newValue)
        throws ArchiveException
    {
        rootPath = toNativeSeparators(newValue);
        if (!newValue.equals("") && !endsWithSeparator(newValue))
        {
            rootPath = rootPath + SEPARATOR;
        }
    }

    public String getName(int idx)
    {
        if (idx < 0 || idx >= count)
        {
            return "";
        }
        else
        {
            return names[idx];
        }
    }

    public String getPath(int idx)
    {
        if (idx < 0 || idx >= count)
        {
            return "";
        }
        else
        {
            return paths[idx];
        }
    }

    public int getUncompressedSize(int idx)
    {
        if (idx < 0 || idx >= count)
        {
            return -1;
        }
        else
        {
            return uncompressedSizes[idx];
        }
    }

    public abstract long getTime(int idx);

    /**
     * In state 1 this returns the stored size. In any other state it returns the length of the
     * file on disk at paths[idx], or -1 if that file does not exist, so prepare totals the
     * source-file sizes.
     */
    public int getCompressedSize(int idx)
    {
        if (idx < 0 || idx >= count)
        {
            return -1;
        }
        else if (state == 1)
        {
            return compressedSizes[idx];
        }
        else
        {
            if ((new File(paths[idx])).exists())
            {
                return (int)(new File(paths[idx])).length();
            }
            else
            {
                return -1;
            }
        }
    }

    public void extractFile(String path, String name, 
                            InputStream input, long time, int idx)
        throws ArchiveException
    {
        // Creating or writing an entry changes the time of the folder that holds it, which that
        // folder's own entry may have set already, so that time is put back afterwards.
        File folder = new File(rootPath + path).getAbsoluteFile().getParentFile();
        // When the path is empty, folderTime is 0, which restoreTime treats as nothing to restore.
        // The same happens when the folder does not exist yet, because lastModified then gives 0.
        long folderTime = path.equals("") ? 0 : folder.lastModified();

        // An empty target path skips the root prefix and the containment and directory checks, and
        // goes straight to extract.
        if (!path.equals(""))
        {
            // The containment check runs on the prefixed path, so entries with ".." components are
            // judged by where they really land.
            path = rootPath + path;
            boolean inside = false;
            try
            {
                inside = isInsideRoot(path);
            }
            catch (IOException e)
            {
                fail(e);
            }
            if (!inside)
            {
                throw new ArchiveException2(112, "Can't write file " + path + ": "
                    + "the path lies outside the extraction directory.");
            }
            // Parent directories are created before the directory test below, so a folder entry's
            // own directory exists by then.
            createDirectories(path);

            // An existing directory is accepted only for a folder entry, meaning a name ending in
            // "/". Such an entry just gets its time set and returns without calling extract. A
            // file entry colliding with a directory fails with 112.
            if (isDirectoryPath(path))
            {
                if (name.endsWith("/"))
                {
                    if (!(new File(path)).setLastModified(time))
                    {
                        reportError("Unable to set file date.", idx, path);
                    }
                    restoreTime(folder, folderTime);
                    return;
                }
                throw new ArchiveException2(112, "Can't write file " + path + ": "
                    + "a directory of that name already exists.");
            }
        }
        try
        {
            extract(path, name, input, time, idx);
        }
        catch (IOException e)
        {
            fail(e);
        }
        restoreTime(folder, folderTime);
    }

    private void restoreTime(File folder, long time)
    {
        if (time != 0)
        {
            folder.setLastModified(time);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and an empty rootPath stands for the
     * current directory. The separator is appended before the prefix test, so a root of "/out"
     * does not accept "/outside/x".
     */
    private boolean isInsideRoot(String target)
        throws IOException
    {
        String base = (new File(rootPath.equals("") ? "." : rootPath)).getCanonicalPath();
        String full = (new File(target)).getCanonicalPath();
        if (full.equals(base))
        {
            return true;
        }
        if (!endsWithSeparator(base))
        {
            base = base + File.separator;
        }
        return full.startsWith(base);
    }

    public abstract void extractEntry(int idx)
        throws ArchiveException;

    /**
     * An entry with an empty path is never excluded. The archive file itself is always excluded,
     * so it is not read into itself. Exclude patterns are compared with canonical paths because
     * resolvePaths is true.
     */
    public boolean isExcluded(int idx)
        throws IOException
    {
        if (paths[idx].equals(""))
        {
            return false;
        }
        String fullPath = (new File(paths[idx])).getCanonicalPath();
        if (!archiveName.equals("") &&
                 fullPath.equals(new File(archiveName).getCanonicalPath()))
        {
            // can't write to current open file
            return true;
        }
        else
        {
            return matchesAny(fullPath, 
                              excludePattern, true);
        }
    }

    /**
     * Selects every non-excluded entry and adds its size to totalSize. Fails with 115 if nothing
     * is selected. The selected array only ever grows.
     */
    public boolean prepare()
        throws ArchiveException, IOException
    {
        if (isBusy())
        {
            fail(125, "Component is busy.");
        }

        release();
        totalSize = 0;

        if (selected.length < count)
        {
            selected = new boolean[count];
        }

        // If prepareOutput refuses, the method returns false before any selection or size is
        // computed; selected has already been resized but not refreshed.
        if (!super.prepareOutput())
        {
            return false;
        }

        boolean gotOne = false;
        for (int i = 0; i < count; i++)
        {
            boolean excluded = isExcluded(i);
            selected[i] = !excluded;
            if (!excluded)
            {
                // Since state is not 1 here, getCompressedSize reports the size of the file on
                // disk.
                totalSize += getCompressedSize(i);
                gotOne = true;
            }
        }
        if (!gotOne)
        {
            fail(115, "Can't create empty archive.");
        }
        return true;
    }

    public abstract void write()
        throws ArchiveException;

    public abstract void load()
        throws ArchiveException;

    /**
     * The total comes from the stored compressed sizes that load filled. The finally block puts
     * state back to 1 even if an entry fails midway, so the component is not left busy.
     */
    public void extractAll()
        throws ArchiveException
    {
        if (isBusy())
        {
            fail(125, "Component is busy.");
        }

        if (state != 1)
        {
            load();
        }

        processed = 0;
        totalSize = 0;
        for (int i = 0; i < count; i++)
        {
            totalSize += compressedSizes[i];
        }
        state = 3;

        try
        {
            for (int i = 0; i < count; i++)
            {
                reportBeginFile(i);
                extractEntry(i);
                reportEndFile(i);
            }
        }
        finally
        {
            state = 1;
        }
    }

    public void extractMatching(String pattern)
        throws ArchiveException
    {
        if (isBusy())
        {
            fail(125, "Component is busy.");
        }

        if (state != 1)
        {
            load();
        }

        // The pattern is converted to archive separators because it is matched against names, not
        // disk paths. resolvePaths is false, so neither pattern nor exclude list touches the file
        // system. An empty pattern selects nothing, since matchesAny skips empty tokens.
        pattern = toArchiveSeparators(pattern);
        
        processed = 0;
        totalSize = 0;

        if (selected.length < count)
        {
            selected = new boolean[count];
        }
        for (int i = 0; i < count; i++)
        {
            selected[i] = matchesAny(names[i], pattern, false)
                && !matchesAny(names[i], excludePattern, false);
            if (selected[i])
            {
                totalSize += compressedSizes[i];
            }
        }
        state = 3;
        try
        {
            for (int i = 0; i < count; i++)
            {
                if (!selected[i])
                {
                    continue;
                }
                reportBeginFile(i);
                extractEntry(i);
                reportEndFile(i);
            }
        }
        finally
        {
            state = 1;
        }
    }

    /**
     * A missing file raises FileNotFoundException. The archive itself, and any path whose
     * canonical form is already in existing, are silently skipped.
     */
    public void addFile(String p, String n, Vector existing)
        throws IOException, ArchiveException
    {
        if (!((new File(p)).exists()))
        {
            throw new FileNotFoundException("File not found or inaccessible: " + p);
        }

        String fullPath = (new File(p)).getCanonicalPath();
        if (!archiveName.equals("") && fullPath.equals((new File(archiveName)).getCanonicalPath()))
            // can't write to current open file
        {
            return;
        }
        else if (existing.contains(fullPath))
        {
            return;
        }
        // setCount resets all sizes and calls release. The path is stored raw, not converted as
        // setPath would.
        setCount(count + 1);
        setName(count - 1, n);
        paths[count - 1] = p;
    }

    /**
     * A null listing, from something that is not a readable directory, adds nothing.
     * Subdirectories are visited only when recurseSubdirs is set; a subdirectory whose name
     * matches is also added as a folder entry ending in "/". With pattern "*.txt" under "docs",
     * docs/a.txt becomes "a.txt" and docs/sub/b.txt becomes "sub/b.txt".
     */
    public void addDirectory(String pattern, String basePath, String prefix, Vector existing)
        throws IOException, ArchiveException
    {
        if (basePath.equals(""))
        {
            basePath = ".";
        }
        String[] dirList = (new File(basePath)).getCanonicalFile().list();
        String dirName = "";
        if (dirList == null)
        {
            return;
        }
        for (int i = 0; i < dirList.length; i++)
        {
            String tmpName = basePath;
            // basePath is never empty here, because an empty one was replaced by "." and recursive
            // calls pass a longer path.
            char lastChar = basePath.charAt(basePath.length() - 1);
            if (lastChar != SEPARATOR && lastChar != '/')
            {
                tmpName += SEPARATOR;
            }
            tmpName += dirList[i];
            if ((new File(tmpName)).isDirectory())
            {
                if (recurseSubdirs)
                {
                    if (wildcardMatch(dirList[i], pattern))
                    {
                        addFile(tmpName, prefix + dirList[i] + '/', existing);
                    }
                    addDirectory(pattern, tmpName, prefix + dirList[i] + '/', existing);
                }
            }
            else if (wildcardMatch(dirList[i], pattern))
            {
                addFile(tmpName, prefix + dirList[i], existing);
            }
        }
    }

    public void addPath(String pattern, Vector existing)
        throws IOException, ArchiveException
    {
        if (!hasWildcard(pattern))
        {
            addFile(pattern, baseName(pattern), existing);
        }
        else
        {
            addDirectory(baseName(pattern), dirName(pattern), "", existing);
        }
    }

    private Vector existingPaths()
        throws IOException
    {
        Vector temp = new Vector();
        for (int i = 0; i < count; i++)
        {
            temp.add((new File(paths[i])).getCanonicalPath());
        }
        return temp;
    }

    public void addFiles(String fileList)
        throws ArchiveException
    {
        if (isBusy())
        {
            fail(125, "Component is busy.");
        }

        try
        {
            // gather paths of current contents of archive
            release();
            // The snapshot is taken once, before anything is added; tokens are then processed left
            // to right.
            Vector existing = existingPaths();

            StringTokenizer st = new StringTokenizer(fileList, "|");
            while (st.hasMoreTokens())
            {
                String token = st.nextToken().trim();
                addPath(token, existing);
            }
        }
        catch (IOException e)
        {
            fail(e);
        }
    }

    public void reset()
        throws ArchiveException
    {
        setArchiveName("");
        setCount(0);
        setStreamOutput(false);
        setExclude("");
        setPrefix("");
        setRecurse(true);
        setRecurseSubdirs(true);
        encoding = "";
    }

    public boolean matchesAny(String p, String patterns, boolean resolvePaths)
    {
        StringTokenizer st = new StringTokenizer(patterns, "|");
        while (st.hasMoreTokens())
        {
            String token;
            String pattern = st.nextToken().trim();
            if (pattern.equals(""))
            {
                continue;
            }
            token = pattern;
            if (resolvePaths && !dirName(token).equals(""))
            {
                try
                {
                    token = (new File(dirName(token))).getCanonicalPath();
                    if (!endsWithSeparator(token))
                    {
                        token = token + SEPARATOR;
                    }
                    token = token + baseName(pattern);
                }
                catch (IOException e)
                {
                    continue;
                }
            }

            // the input matches the pattern exactly
            if (equalsPath(p, token))
            {
                return true;
            }
            // the pattern is a directory that the input lies in
            else if (endsWithSeparator(token) && token.length() <= p.length() && equalsPath(p.substring(0, token.length()), token))
            {
                return true;
            }
            else
            {
                String file = baseName(token);
                if (!file.equals(token))
                {
                    // the pattern has a directory part
                    if ((equalsPath(dirName(token), dirName(p)) || (recurseSubdirs && startsWithPath(dirName(p), dirName(token))))
                        && wildcardMatch(baseName(p), file))
                    {
                        return true;
                    }
                }
                else
                {
                    if (hasWildcard(token))
                    {
                        if (wildcardMatch(baseName(p), token))
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * When caseSensitive is false, both strings are upper-cased before comparing, so "A.TXT"
     * equals "a.txt".
     */
    public boolean equalsPath(String path1, String path2)
    {
        if (!caseSensitive)
        {
            path1 = path1.toUpperCase();
            path2 = path2.toUpperCase();
        }
        return path1.equals(path2);
    }

    public boolean startsWithPath(String s, String subs)
    {
        if (!caseSensitive)
        {
            s = s.toUpperCase();
            subs = subs.toUpperCase();
        }
        // The prefix must end at a separator, so "subway" does not lie in "sub".
        return s.startsWith(subs) && (s.length() == subs.length() || endsWithSeparator(subs)
            || endsWithSeparator(s.substring(0, subs.length() + 1)));
    }

    /**
     * Case is folded the same way as equalsPath before delegating to WildcardMatcher.
     */
    public boolean wildcardMatch(String path1, String wildcard)
    {
        if (!caseSensitive)
        {
            path1 = path1.toUpperCase();
            wildcard = wildcard.toUpperCase();
        }
        return WildcardMatcher.matches(path1, wildcard);
    }

    public boolean hasWildcard(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // '<' counts as a wildcard alongside '?' and '*', which decides whether addPath scans
            // a directory.
            if (c == '?' || c == '*' || c == '<')
            {
                return true;
            }
        }
        return false;
    }

    public boolean isDirectoryPath(String path)
    {
        return (new File(path)).isDirectory();
    }

    /**
     * Both '/' and '\\' count on every platform; an empty string gives false.
     */
    public boolean endsWithSeparator(String p)
    {
        if (p.length() == 0)
        {
            return false;
        }
        char s = p.charAt(p.length() - 1);
        return (s == '/' || s == '\\');
    }
}

package com.installshield.wizard.service.file;

import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.wizard.service.AbstractServiceImplementor;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * File service done with java.io alone, used where no platform service fits and as the base of the
 * platform services. What java.io cannot do gives ServiceException 305. The protected hooks let a
 * platform service change how named directories are found, which directory entries are listed, how
 * one directory is removed and what a directory holds beyond its listed entries.
 */
public class PureJavaFileServiceImpl extends AbstractServiceImplementor implements FileServiceImplementor
{
    public int getSystemCompatibility()
    {
        // The lowest score that can still be chosen. Any service scoring higher wins in
        // LocalWizardServices, and this one is picked when nothing else scores above 0.
        return 1;
    }

    private static ServiceException notSupported(String operation)
    {
        // 305 marks what this service cannot do; callers can test getCode() for it.
        return new ServiceException(305, operation + " is not supported by the pure Java file service");
    }

    public String getCurrentDirectory()
    {
        return System.getProperty("user.dir");
    }

    /** Resolves name against dir; an absolute name is returned as it is. */
    public String createFileName(String dir, String name)
    {
        // Example: createFileName("/opt", "a/b") gives /opt/a/b on Unix, and "/etc/x" comes back
        // unchanged.
        return new File(name).isAbsolute() ? name : new File(dir, name).getPath();
    }

    public boolean fileExists(String fileName)
    {
        return new File(fileName).exists();
    }

    public boolean isDirectory(String fileName)
    {
        return new File(fileName).isDirectory();
    }

    /** The parent of the name, null for a root. */
    public String getParent(String fileName)
    {
        return new File(fileName).getParent();
    }

    public String getSeparator()
    {
        return File.separator;
    }

    public long getFileSize(String fileName)
    {
        // 0 for a missing file, as File.length returns.
        return new File(fileName).length();
    }

    public boolean canRead(String fileName)
    {
        return new File(fileName).canRead();
    }

    /** Returns 0 when copied or the same file, 2 when the destination exists and may not be overwritten. */
    public int copyFile(String source, String destination, boolean overwrite) throws ServiceException
    {
        // Checked first: opening the output stream truncates the destination, which here is the
        // source itself.
        if (FileUtils.comparePaths(source, destination))
        {
            return 0;
        }
        if (!overwrite && fileExists(destination))
        {
            return 2;
        }
        try
        {
            // Nested finally blocks close both streams even when the copy or the second open
            // fails. An IOException becomes a ServiceException with the cause.
            FileInputStream in = new FileInputStream(source);
            try
            {
                FileOutputStream out = new FileOutputStream(destination);
                try
                {
                    FileUtils.copy(in, out);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }
        return 0;
    }

    /**
     * Renames the file, or copies and deletes it where renaming fails; 0 for the same file, 2 for a
     * missing source or as for copyFile.
     */
    public int moveFile(String source, String destination, boolean overwrite) throws ServiceException
    {
        if (FileUtils.comparePaths(source, destination))
        {
            return 0;
        }
        File dest = new File(destination);
        // && binds first, so this reads: missing source, or an existing destination that may not
        // be, or cannot be, deleted. Either gives 2. The destination is deleted before renameTo.
        if (!fileExists(source) || dest.exists() && (!overwrite || !dest.delete()))
        {
            return 2;
        }
        // renameTo can fail, e.g. across file systems; then the file is copied and the source
        // deleted.
        if (new File(source).renameTo(dest))
        {
            return 0;
        }
        // The destination is gone by now, so copyFile does not stop with 2 for it.
        int result = copyFile(source, destination, overwrite);
        // If the source cannot be deleted after copying, the result is 2 and both files remain.
        return result == 0 ? deleteFile(source) : result;
    }

    /** Returns 0 when the file is gone, 2 when it could not be deleted. */
    public int deleteFile(String fileName) throws ServiceException
    {
        File file = new File(fileName);
        // A missing file counts as deleted, so repeating the call also gives 0.
        return !file.exists() || file.delete() ? 0 : 2;
    }

    public int deleteDirectory(String directory) throws ServiceException
    {
        // ifEmpty and no subdirectories: only a directory that is already empty is removed.
        return deleteDirectory(directory, true, false);
    }

    /**
     * Deletes a directory. ifEmpty: files are kept, and a directory goes only once it is empty;
     * includeSubDirs: subdirectories are handled the same way, deepest first. Neither flag: the
     * files are deleted, then the directory, which fails if it holds a subdirectory. A name that is
     * not a directory gives 0; a root gives 305; a directory left in place gives 2.
     */
    public int deleteDirectory(String directory, boolean ifEmpty, boolean includeSubDirs) throws ServiceException
    {
        // A relative name is resolved against user.dir.
        String dirName = createFileName(getCurrentDirectory(), directory);
        if (!isDirectory(dirName))
        {
            // A missing name or a plain file counts as done.
            return 0;
        }
        // A path without a parent is a root and is refused with 305, whatever the flags.
        if (getParent(FileUtils.canonizePath(dirName)) == null)
        {
            throw new ServiceException(305, "deleteDirectory cannot be used to delete the root directory");
        }
        // Only the top directory's outcome counts. Failure is thrown as 2, not returned.
        if (!removeDirectory(new File(dirName), ifEmpty, includeSubDirs))
        {
            throw new ServiceException(2, "Error deleting directory: " + dirName);
        }
        return 0;
    }

    private boolean removeDirectory(File dir, boolean ifEmpty, boolean includeSubDirs) throws ServiceException
    {
        // null when dir cannot be listed; then only the directory itself is tried.
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++)
        {
            File entry = new File(dir, names[i]);
            // A link to a directory is removed as a link; its target is never entered.
            boolean realDir = entry.isDirectory() && !Files.isSymbolicLink(entry.toPath());
            // A real subdirectory without includeSubDirs is kept, so the delete of dir below
            // fails.
            if (realDir && includeSubDirs)
            {
                // The result is ignored. A subdirectory that stays leaves the parent non-empty,
                // and deleting the parent then fails.
                removeDirectory(entry, ifEmpty, true);
            }
            else if (!realDir && !ifEmpty)
            {
                // Files and links go only when ifEmpty is false. A failed delete is not reported
                // here; it shows up as the directory failing to go.
                entry.delete();
            }
        }
        // The hook a platform service overrides to remove one directory its own way.
        return deleteDirectoryImpl(dir.getPath());
    }

    /**
     * Removes one directory that should be empty.
     *
     * @return whether the directory is gone.
     */
    protected boolean deleteDirectoryImpl(String directoryName) throws ServiceException
    {
        return new File(directoryName).delete();
    }

    /**
     * Whether the entry fileName of dirName is listed for acceptedType (FILES, DIRECTORIES, or both).
     */
    protected boolean acceptDirectoryListEntry(String dirName, String fileName, int acceptedType)
        throws ServiceException
    {
        File entry = new File(dirName, fileName);
        // Example: acceptedType 3 takes files and directories, 0 takes nothing. An entry that is
        // neither a file nor a directory is never listed.
        return ((acceptedType & FILES) != 0 && entry.isFile())
            || ((acceptedType & DIRECTORIES) != 0 && entry.isDirectory());
    }

    /** The names of the entries of a directory that acceptDirectoryListEntry accepts for type. */
    public String[] getDirectoryList(String directory, int type) throws ServiceException
    {
        String[] names = new File(directory).list();
        // null means not a directory or not listable, reported as 2 rather than as an empty list.
        if (names == null)
        {
            throw new ServiceException(2, "Cannot list directory: " + directory);
        }
        Vector accepted = new Vector();
        for (int i = 0; i < names.length; i++)
        {
            if (acceptDirectoryListEntry(directory, names[i], type))
            {
                accepted.addElement(names[i]);
            }
        }
        String[] result = new String[accepted.size()];
        accepted.copyInto(result);
        return result;
    }

    /**
     * The bytes in the files of a directory tree, listed ones and what calculateDirectorySizeImpl
     * adds. A link to a directory is not entered.
     */
    public long getDirectorySize(String directory) throws ServiceException
    {
        // The hook counts exactly the files the listing drops, so with the default hook no file is
        // counted twice.
        long size = calculateDirectorySizeImpl(directory);
        String[] names = getDirectoryList(directory, FILES | DIRECTORIES);
        for (int i = 0; i < names.length; i++)
        {
            String name = createFileName(directory, names[i]);
            if (!isDirectory(name))
            {
                size += getFileSize(name);
            }
            else if (!Files.isSymbolicLink(new File(name).toPath()))
            {
                size += getDirectorySize(name);
            }
        }
        return size;
    }

    /**
     * The bytes a directory holds beyond its listed entries: here the files that
     * acceptDirectoryListEntry leaves out of the listing.
     */
    protected long calculateDirectorySizeImpl(String directoryName) throws ServiceException
    {
        long size = 0;
        String[] names = new File(directoryName).list();
        for (int i = 0; names != null && i < names.length; i++)
        {
            File entry = new File(directoryName, names[i]);
            // The listing's test, inverted. By default a file is always accepted, so this adds 0
            // unless a subclass narrows acceptDirectoryListEntry.
            if (entry.isFile() && !acceptDirectoryListEntry(directoryName, names[i], FILES))
            {
                size += entry.length();
            }
        }
        return size;
    }

    /**
     * The directory for one of FileService's names (LIBRARY_DIR, INSTALL_DIR, TEMP_DIR, LOG_DIR,
     * HOME_DIR); an unknown name gives 314.
     */
    public String getNamedDirectory(String name) throws ServiceException
    {
        // Compared with equals, so names are case-sensitive, and a null name ends in 314.
        if (LIBRARY_DIR.equals(name))
        {
            return getLibraryDirectory();
        }
        if (INSTALL_DIR.equals(name))
        {
            return getStandardInstallDirectory();
        }
        if (TEMP_DIR.equals(name))
        {
            return getTempDirectory();
        }
        if (LOG_DIR.equals(name))
        {
            return getLogFileDirectory();
        }
        if (HOME_DIR.equals(name))
        {
            return System.getProperty("user.home");
        }
        throw new ServiceException(314, "Unknown directory name: " + name);
    }

    /**
     * Hooks for getNamedDirectory; here this one and getStandardInstallDirectory give 305.
     */
    protected String getLibraryDirectory() throws ServiceException
    {
        throw notSupported("getLibraryDirectory");
    }

    protected String getStandardInstallDirectory() throws ServiceException
    {
        throw notSupported("getStandardInstallDirectory");
    }

    protected String getTempDirectory() throws ServiceException
    {
        return System.getProperty("java.io.tmpdir");
    }

    protected String getLogFileDirectory() throws ServiceException
    {
        // Logs go to the temporary directory unless this is overridden.
        return getTempDirectory();
    }

    public boolean isDirectoryWritable(String directory)
    {
        File dir = new File(directory);
        // False for a missing name or a plain file, not only for a read-only directory.
        return dir.isDirectory() && dir.canWrite();
    }

    public FileAttributes getFileAttributes(String fileName) throws ServiceException
    {
        throw notSupported("getFileAttributes");
    }

    public void setFileAttributes(String fileName, FileAttributes attributes) throws ServiceException
    {
        throw notSupported("setFileAttributes");
    }

    /** Makes the file executable for everybody. */
    public void setFileExecutable(String fileName) throws ServiceException
    {
        // The false argument grants execute to all users, not only the owner. When setExecutable
        // returns false, the result is 2.
        if (!new File(fileName).setExecutable(true, false))
        {
            throw new ServiceException(2, "Cannot make executable: " + fileName);
        }
    }

    public String getFileOwner(String fileName) throws ServiceException
    {
        throw notSupported("getFileOwner");
    }

    public void setFileOwner(String fileName, String owner) throws ServiceException
    {
        throw notSupported("setFileOwner");
    }

    public String getFileOwnerGroup(String fileName) throws ServiceException
    {
        throw notSupported("getFileOwnerGroup");
    }

    public void setFileOwnerGroup(String fileName, String group) throws ServiceException
    {
        throw notSupported("setFileOwnerGroup");
    }

    public void setFileCreated(String fileName, long date) throws ServiceException
    {
        throw notSupported("setFileCreated");
    }

    public void setFileModified(String fileName, long date) throws ServiceException
    {
        // date is milliseconds since the epoch, as File.setLastModified takes it.
        if (!new File(fileName).setLastModified(date))
        {
            throw new ServiceException(2, "Cannot set the modification time of " + fileName);
        }
    }

    /** java.io can only set the modification time, so the other two times are left as they are. */
    public void setFileTimes(String fileName, long created, long accessed, long modified) throws ServiceException
    {
        setFileModified(fileName, modified);
    }

    /** The file system roots. */
    public String[] getPartitionNames() throws ServiceException
    {
        File[] roots = File.listRoots();
        String[] names = new String[roots.length];
        for (int i = 0; i < roots.length; i++)
        {
            // Example: / on Unix; C:\ and D:\ on Windows.
            names[i] = roots[i].getPath();
        }
        return names;
    }

    /** The longest of partitionNames that path starts with, or null. */
    public String getPartitionName(String path, String[] partitionNames)
    {
        // Windows paths are compared without regard to case.
        boolean ignoreCase = File.separatorChar == '\\';
        String result = null;
        for (int i = 0; partitionNames != null && i < partitionNames.length; i++)
        {
            String name = partitionNames[i];
            // The longest matching prefix wins: with / and /home listed, /home/x gives /home.
            if (path.regionMatches(ignoreCase, 0, name, 0, name.length())
                && (result == null || name.length() > result.length()))
            {
                result = name;
            }
        }
        return result;
    }

    /** Free bytes on the partition holding the path; the path itself need not exist yet. */
    public long getPartitionFreeSpace(String partition) throws ServiceException
    {
        // Walks up to the nearest existing ancestor, so a path not yet created still gives the
        // space of its partition. The usable space is what this VM may write.
        File file = new File(partition).getAbsoluteFile();
        while (!file.exists() && file.getParentFile() != null)
        {
            file = file.getParentFile();
        }
        return file.getUsableSpace();
    }

    public long getPartitionFreeSpace(String partition, long requiredBytes) throws ServiceException
    {
        return getPartitionFreeSpace(partition);
    }

    public String getPartitionFormat(String partition) throws ServiceException
    {
        throw notSupported("getPartitionFormat");
    }

    public int getPartitionType(String partition) throws ServiceException
    {
        throw notSupported("getPartitionType");
    }

    public boolean isPartitionWritable(String partition) throws ServiceException
    {
        // canWrite of the path itself, so a path that does not exist gives false.
        return new File(partition).canWrite();
    }

    /** Whether a file with a long name can be made in the directory. */
    public boolean supportsLongFileNames(String partition) throws ServiceException
    {
        try
        {
            // The probe name is well over 8 characters and is deleted at once. Any IOException,
            // including a missing or read-only directory, gives false.
            File.createTempFile("supportsLongFileNames", ".probe", new File(partition)).delete();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** A name java.io rejects gives 315. */
    public void validateFileName(String fileName) throws ServiceException
    {
        try
        {
            // getCanonicalPath throws for names the file system rejects. The file need not exist.
            new File(fileName).getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new ServiceException(315, "Invalid file name: " + fileName);
        }
    }

    public int getSystemUMask() throws ServiceException
    {
        throw notSupported("getSystemUMask");
    }

    public void setSystemUMask(int mask) throws ServiceException
    {
        throw notSupported("setSystemUMask");
    }

    public void createSymbolicLink(String target, String linkName, boolean overwrite) throws ServiceException
    {
        throw notSupported("createSymbolicLink");
    }

    public void removeSymbolicLink(String linkName) throws ServiceException
    {
        throw notSupported("removeSymbolicLink");
    }
}

package com.installshield.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.Vector;

/**
 * File name helpers, stream copying and the temporary files of this VM. Temporary files are
 * kept in a registry; at VM exit those still registered are deleted and the locked files
 * handler (if one is set) is given those that could not be.
 */
public class FileUtils
{
    /** The line separator of this system. */
    public static final String systemLF = System.getProperty("line.separator");

    /**
     * One generator serves both the private directory name and the temporary file names.
     */
    private static final Random random = new Random();
    /**
     * Holds absolute paths as registerTempFile stores them; clearTempFile must be given the same
     * form.
     */
    private static final Vector tempFiles = new Vector();
    private static LockedFilesHandler lockedFilesHandler = null;
    private static String universalTempDir = null;

    static
    {
        // Registered when the class is first loaded. It runs at normal VM exit, not when the
        // process is killed.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                deleteTempFiles();
            }
        });
    }

    /**
     * Turns '/' and '\' into this system's separator and drops repeated and trailing
     * separators.
     */
    public static String normalizeFileName(String fileName)
    {
        // For example on Unix "a\\b//c/" becomes "a/b/c".
        return new File(fileName.replace('/', File.separatorChar).replace('\\', File.separatorChar)).getPath();
    }

    /**
     * Returns the parent of <code>path</code>, or null if it has none.
     */
    public static String getParent(String path)
    {
        return new File(path).getParent();
    }

    public static String getName(String path)
    {
        return new File(path).getName();
    }

    /**
     * Returns <code>name</code> in directory <code>dir</code> (just <code>name</code> if dir
     * is null or empty).
     */
    public static String createFileName(String dir, String name)
    {
        if (dir == null || dir.length() == 0)
        {
            return name;
        }
        return appendSeparator(dir) + name;
    }

    public static String appendSeparator(String path)
    {
        return appendSeparator(path, File.separator);
    }

    /**
     * Returns <code>path</code> ending with <code>separator</code>.
     */
    public static String appendSeparator(String path, String separator)
    {
        // A path already ending with the separator is returned unchanged, so the separator is
        // never doubled.
        return path.endsWith(separator) ? path : path + separator;
    }

    /**
     * Returns the canonical form of <code>path</code>, or its absolute form if the canonical
     * one cannot be found.
     */
    public static String canonizePath(String path)
    {
        File file = new File(path);
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            // The absolute form does not resolve links or "..".
            return file.getAbsolutePath();
        }
    }

    /**
     * Returns true if both paths name the same location (or both are null).
     */
    public static boolean comparePaths(String path1, String path2)
    {
        // One null and one non-null path give false.
        if (path1 == null || path2 == null)
        {
            return path1 == path2;
        }
        return canonizePath(path1).equals(canonizePath(path2));
    }

    /**
     * Copies everything from <code>in</code> to <code>out</code>; closes neither.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        in.transferTo(out);
        // Flushed so the copied bytes reach the destination even though out stays open.
        out.flush();
    }

    /**
     * Returns the system temporary directory.
     */
    public static String getTempDir()
    {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Returns the directory, private to this VM, that holds its temporary files. It lies in the
     * system temporary directory and is created when the first temporary file is.
     */
    public static synchronized String getUniversalTempDir()
    {
        if (universalTempDir == null)
        {
            // Fixed on the first call and reused for the life of the VM; the directory itself is
            // only made by makeUniversalTempDir. The name joins the pid and a random number of at
            // most 63 bits in hex.
            universalTempDir = createFileName(getTempDir(), "istemp" + ProcessHandle.current().pid() + "_"
                + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        }
        return universalTempDir;
    }

    /**
     * Returns a new file name (without a directory) for a temporary file.
     */
    public static String createTempFileName()
    {
        // Gives a name only; nothing is created or registered.
        return "ist" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + ".tmp";
    }

    /**
     * Creates a new empty temporary file and registers it.
     *
     * @return its path
     */
    public static String createTempFile() throws IOException
    {
        // File.createTempFile picks an unused name and creates the empty file.
        File file = File.createTempFile("ist", ".tmp", makeUniversalTempDir());
        return registerTempFile(file);
    }

    /**
     * Copies <code>resource</code> into a new registered temporary file.
     *
     * @return its path
     */
    public static String createTempFile(URL resource) throws IOException
    {
        String path = createTempFile();
        writeResource(resource, path);
        return path;
    }

    /**
     * Copies <code>resource</code> into the registered temporary file named
     * <code>fileName</code> (replacing one made before under that name).
     *
     * @return its path
     */
    public static String createTempFile(URL resource, String fileName) throws IOException
    {
        // Registered before writing, so a partly written file is still deleted at exit. A name
        // that is already registered is not added twice.
        String path = registerTempFile(new File(makeUniversalTempDir(), fileName));
        writeResource(resource, path);
        return path;
    }

    /**
     * Takes <code>path</code> out of the registry: it is no longer deleted at VM exit.
     */
    public static void clearTempFile(String path)
    {
        // The file itself is not deleted.
        tempFiles.removeElement(path);
    }

    /**
     * Sets the handler given, at VM exit, the temporary files that could not be deleted.
     */
    public static void setLockedFilesHandler(LockedFilesHandler handler)
    {
        lockedFilesHandler = handler;
    }

    private static File makeUniversalTempDir() throws IOException
    {
        File dir = new File(getUniversalTempDir());
        // Fails if the path exists as a file, or if the directories cannot be made.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("cannot create directory " + dir);
        }
        return dir;
    }

    private static String registerTempFile(File file)
    {
        String path = file.getAbsolutePath();
        if (!tempFiles.contains(path))
        {
            tempFiles.addElement(path);
        }
        return path;
    }

    private static void writeResource(URL resource, String path) throws IOException
    {
        InputStream in = resource.openStream();
        try
        {
            // REPLACE_EXISTING overwrites the empty file made by createTempFile, or an earlier
            // file of the same name.
            Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Run at VM exit: deletes the registered temporary files, then hands those that remain to
     * the locked files handler, then removes the private temporary directory if it is empty.
     */
    private static void deleteTempFiles()
    {
        Vector locked = new Vector();
        for (int i = 0; i < tempFiles.size(); i++)
        {
            String path = (String)tempFiles.elementAt(i);
            File file = new File(path);
            // Files already gone are skipped; only files that exist and fail to delete are passed
            // on.
            if (file.exists() && !file.delete())
            {
                locked.addElement(path);
            }
        }
        // The handler is called even with an empty array, as LockedFilesHandler expects.
        if (lockedFilesHandler != null)
        {
            String[] lockedFiles = new String[locked.size()];
            locked.copyInto(lockedFiles);
            lockedFilesHandler.deleteLockedFiles(lockedFiles);
        }
        if (universalTempDir != null)
        {
            // Deleting a non-empty directory fails, so the directory stays while any file in it
            // remains.
            new File(universalTempDir).delete();
        }
    }
}

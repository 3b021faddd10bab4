package com.installshield.util;

import java.io.IOException;
import java.net.URL;

/**
 * Loads native libraries given by their full path, or from a resource.
 */
public class LibraryLoader
{
    public static void loadLibrary(String path)
    {
        // System.load needs an absolute path.
        System.load(path);
    }

    /**
     * Copies the library at <code>library</code> to a temporary file named <code>libName</code>
     * and loads it.
     *
     * @exception IOException the library is missing, cannot be copied or cannot be loaded
     */
    public static void loadLibrary(URL library, String libName) throws IOException
    {
        try
        {
            // Copied under libName into the private temporary directory and registered for
            // deletion at exit.
            loadLibrary(FileUtils.createTempFile(library, libName));
        }
        catch (UnsatisfiedLinkError e)
        {
            // The link error becomes an IOException; only its message is kept.
            throw new IOException(e.getMessage());
        }
    }
}

package com.installshield.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Helpers for reading entries of zip and jar archives.
 */
public class ZipUtils
{
    /**
     * Turns a resource path into a zip entry name: '/' separators, no leading '/'.
     */
    public static String cleanZipEntry(String name)
    {
        name = name.replace('\\', '/');
        // Runs after the backslash replacement, so leading backslashes go too. For example
        // "\\lib\\a.jar" becomes "lib/a.jar".
        while (name.startsWith("/"))
        {
            name = name.substring(1);
        }
        return name;
    }

    /**
     * Wraps the stream of an entry for reading; the inflating stream of a zip entry reads in
     * small pieces.
     */
    public static InputStream createZipInputStream(InputStream in)
    {
        // Closing the returned stream also closes in.
        return new BufferedInputStream(in);
    }
}

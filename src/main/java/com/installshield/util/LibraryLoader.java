package com.installshield.util;

/**
 * Loads native libraries given by their full path.
 */
public class LibraryLoader
{
    public static void loadLibrary(String path)
    {
        System.load(path);
    }
}

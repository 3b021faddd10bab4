package com.installshield.wizard.platform.win32;

import com.installshield.util.LibraryLoader;

import java.io.IOException;
import java.net.URL;

/**
 * Names of the Windows services' native resources (JNI DLL, cleanup program) and loading of the
 * DLL.
 */
public class Win32Utils {
    /**
     * The DLL and the cleanup program share this directory.
     */
    private static final String RESOURCE_DIR = "reslib/win32ppk/";
    private static final String JNI_DLL_NAME = "win32ppk.dll";

    public static String getJNIDLLName() {
        return JNI_DLL_NAME;
    }

    /** @return the service resource that holds the JNI DLL */
    public static String getJNIDLLResourceName() {
        return RESOURCE_DIR + JNI_DLL_NAME;
    }

    /** @return the service resource that holds the program deleting locked files after exit */
    public static String getPlatformCleanupResource() {
        return RESOURCE_DIR + "lfcleanup.exe";
    }

    /**
     * Copies the DLL at <code>dll</code> to a temporary file named <code>dllName</code> and
     * loads it.
     *
     * @exception IOException the DLL is missing, cannot be copied or cannot be loaded
     */
    public static void loadDLL(URL dll, String dllName) throws IOException {
        // This is the general loader in com.installshield.util.
        LibraryLoader.loadLibrary(dll, dllName);
    }
}

package com.installshield.wizard.platform.macosx;

import com.installshield.util.LibraryLoader;

import java.io.IOException;
import java.net.URL;

/**
 * Mac OS X platform support: compatibility score and the JNI library of the Mac OS X services.
 */
public class MacOSXUtils {
    private static final String JNI_LIBRARY_NAME = "libmacosxppk.jnilib";

    /**
     * @return 5 on Mac OS X, else 0
     */
    public static int getSystemCompatibility() {
        // A missing os.name reads as "" and scores 0. This is a prefix match.
        return System.getProperty("os.name", "").startsWith("Mac OS X") ? 5 : 0;
    }

    public static String getJNILibraryName() {
        return JNI_LIBRARY_NAME;
    }

    /** @return the service resource that holds the JNI library */
    public static String getJNILibraryResourceName() {
        // The resource path is built from the same name, so the two stay in step.
        return "reslib/macosxppk/" + JNI_LIBRARY_NAME;
    }

    /**
     * Copies the library at <code>library</code> to a temporary file named <code>libName</code>
     * and loads it.
     *
     * @exception IOException the library is missing, cannot be copied or cannot be loaded
     */
    public static void loadLibrary(URL library, String libName) throws IOException {
        // This is the general loader in com.installshield.util, not the Solaris class of the same
        // name.
        LibraryLoader.loadLibrary(library, libName);
    }
}

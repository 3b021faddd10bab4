package com.installshield.wizard.platform.win32;

import java.util.StringTokenizer;

/**
 * Tells whether the running system is a Windows release the Windows services support.
 */
public class Win32Platform {
    /**
     * @return true if this is Windows (os.name) and its version (os.version, e.g. "6.1") is
     * <code>major.minor</code> or later
     */
    public static boolean isCompatibleWith(int major, int minor) {
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(System.getProperty("os.version", ""), ".");
        int osMajor = nextNumber(st);
        int osMinor = nextNumber(st);
        // For example, with os.version "6.1", (6,0) is true and (6,2) is false; with "10.0", (6,3)
        // is true because 10 > 6.
        return osMajor > major || (osMajor == major && osMinor >= minor);
    }

    /** @return the next part of a version as a number; 0 if missing */
    private static int nextNumber(StringTokenizer st) {
        // A part that is not a number throws NumberFormatException to the caller.
        return st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;
    }
}

package com.installshield.wizard.platform.genericunix;

import java.io.File;

/**
 * Tells how well the generic Unix services suit the running system.
 */
public class GenericUnixPlatform
{
    /**
     * Returns 3 on a Unix-like system (one whose paths use '/'): more than
     * the pure-Java services (1), less than a platform's own services on their
     * system (5). Returns 0 elsewhere, as on Windows.
     */
    public static int getSystemCompatibility()
    {
        // Only the separator is checked, so any system with '/' scores 3, including Mac OS X,
        // where MacOSXUtils scores 5.
        return File.separatorChar == '/' ? 3 : 0;
    }
}

package com.installshield.wizard.platform.solaris.util;

/**
 * Scores how well the running system suits the Solaris services.
 */
public class SystemCompatability {
    /**
     * @return 5 when os.name is SunOS or Solaris, else 0
     */
    public static int getScore() {
        String os = System.getProperty("os.name", "");
        // The whole name must match, ignoring case; this is not a prefix test.
        return (os.equalsIgnoreCase("SunOS") || os.equalsIgnoreCase("Solaris")) ? 5 : 0;
    }
}

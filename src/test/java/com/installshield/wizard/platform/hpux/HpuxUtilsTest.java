package com.installshield.wizard.platform.hpux;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HpuxUtilsTest
{
    private static int score11(String name, String arch, String version)
    {
        System.setProperty("os.name", name);
        System.setProperty("os.arch", arch);
        System.setProperty("os.version", version);
        return HpuxUtils.getHpux11CompatibilityScore();
    }

    @Test
    void scoresFollowNameArchAndVersion()
    {
        String[] keys = {"os.name", "os.arch", "os.version"};
        String[] old = {System.getProperty(keys[0]), System.getProperty(keys[1]), System.getProperty(keys[2])};
        try
        {
            assertEquals(5, score11("HP-UX", "PA_RISC2.0", "B.11.11"));
            assertEquals(5, score11("HP-UX", "PA-RISC", "B.11.22"));
            assertEquals(5, score11("HP-UX", "IA64N", "B.11.23"));
            assertEquals(5, score11("HP-UX", "ia64w", "B.12.31"));
            assertEquals(5, score11("HP-UX", "IA64N", "B.11.22.1"));
            assertEquals(0, score11("HP-UX", "IA64N", "B.10.20"));
            assertEquals(0, score11("HP-UX", "IA64N", "B.13.00"));
            assertEquals(0, score11("HP-UX", "IA64N", "11.23"));
            assertEquals(0, score11("HP-UX", "amd64", "B.11.23"));
            assertEquals(0, score11("Linux", "IA64N", "B.11.23"));
            score11("HP-UX", "PA_RISC", "B.10.20");
            assertEquals(0, HpuxUtils.getHpux10CompatibilityScore()); // no 10.x pattern is listed
        }
        finally
        {
            for (int i = 0; i < keys.length; i++)
                System.setProperty(keys[i], old[i]);
        }
    }
}

/*
 * Checks the HP-UX compatibility scores from HpuxUtils by setting os.name, os.arch and os.version
 * around each call. HP-UX on PA_RISC2.0 or ia64w scores 5 for the 11 check, while another arch,
 * another OS name or version B.13.00 scores 0.
 */
package com.installshield.wizard.platform.hpux;

import static com.installshield.wizard.service.TestServices.withProperty;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;
import org.junit.jupiter.api.Test;

class HpuxUtilsTest
{
    private static int score(String name, String arch, String version, Callable<Integer> score) throws Exception
    {
        // Nests the three withProperty calls so that all three properties are set while score
        // runs.
        return withProperty("os.name", name, () -> withProperty("os.arch", arch, () -> withProperty("os.version", version, score)));
    }

    private static int score11(String name, String arch, String version) throws Exception
    {
        return score(name, arch, version, HpuxUtils::getHpux11CompatibilityScore);
    }

    @Test
    void scoresFollowNameArchAndVersion() throws Exception
    {
        assertEquals(5, score11("HP-UX", "PA_RISC2.0", "B.11.11"));
        assertEquals(5, score11("HP-UX", "ia64w", "B.12.31"));
        // B.13.00 scores 0 though B.12.31 scores 5.
        assertEquals(0, score11("HP-UX", "IA64N", "B.13.00"));
        // The arch alone can give 0, even with a version that otherwise scores.
        assertEquals(0, score11("HP-UX", "amd64", "B.11.23"));
        assertEquals(0, score11("Linux", "IA64N", "B.11.23"));
        assertEquals(5, score("HP-UX", "PA_RISC", "B.10.20", HpuxUtils::getHpux10CompatibilityScore));
    }
}

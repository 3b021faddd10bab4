/*
 * Starts a renamed copy of sleep and runs the WaitForProcessExit action with WFPE_NAME and
 * WFPE_TIMEOUT set, reading WFPE_RESULT afterwards. The result is checked as seconds waited, as
 * TIMEOUT, or as ERROR for a bad timeout. The copy gets a unique name so that inTaskListProcess
 * can be checked for exact matches.
 */
package com.calvonex;

import static com.installshield.wizard.service.TestServices.withProperty;
import static org.junit.jupiter.api.Assertions.*;

import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaitForProcessExitTest
{
    // a copy of sleep under a name no other process has
    static final String NAME = "wfpe" + ProcessHandle.current().pid();
    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() throws Exception
    {
        Files.copy(Path.of("/bin/sleep"), dir.resolve(NAME));
        dir.resolve(NAME).toFile().setExecutable(true);
    }

    private static Process sleep(int seconds) throws Exception
    {
        // The seconds value is passed as a string argument, as sleep expects.
        return new ProcessBuilder(dir.resolve(NAME).toString(), "" + seconds).start();
    }

    /** Runs the action, which extracts its library into $prop.user.dir$, and returns its result. */
    private static String install(String timeout) throws Exception
    {
        InstallerProxy ip = new InstallerProxy();
        ip.setVariable("WFPE_NAME", NAME);
        ip.setVariable("WFPE_TIMEOUT", timeout);
        // The action runs with user.dir pointing at the temp directory and is restored by
        // withProperty afterwards.
        withProperty("user.dir", dir.toString(), () ->
        {
            new WaitForProcessExit().install(ip);
            return null;
        });
        return ip.substitute("$WFPE_RESULT$");
    }

    @Test
    void resultIsSecondsWaitedForTheProcess() throws Exception
    {
        sleep(3);
        int waited = Integer.parseInt(install("10"));
        // A 3-second sleep against a 10-second timeout should report 2 to 4 seconds, allowing for
        // start-up and rounding.
        assertTrue(waited >= 2 && waited <= 4, "waited " + waited);
        // By now that sleep has exited, so a second run reports 0.
        assertEquals("0", install("10"));
    }

    @Test
    void timeoutAndBadTimeout() throws Exception
    {
        Process p = sleep(30);
        try
        {
            // A 30-second sleep cannot end within a timeout of 1.
            assertEquals("TIMEOUT", install("1"));
            InstallerProxy ip = new InstallerProxy();
            ip.setVariable("WFPE_TIMEOUT", "x");
            // This proxy has no WFPE_NAME, and the timeout x makes install throw
            // FatalInstallException while still setting the result to ERROR.
            assertThrows(FatalInstallException.class, () -> new WaitForProcessExit().install(ip));
            assertEquals("ERROR", ip.substitute("$WFPE_RESULT$"));
            assertTrue(new WaitForProcessExit().inTaskListProcess(NAME));
            // Appending a character must not match, so the lookup compares the whole name.
            assertFalse(new WaitForProcessExit().inTaskListProcess(NAME + "x"));
        }
        finally
        {
            // Ends the 30-second sleep whether or not the checks passed.
            p.destroy();
            p.waitFor();
        }
    }
}

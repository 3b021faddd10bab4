/*
 * Runs the WaitForFileRemoval action through an InstallerProxy whose WFFR_FILE and WFFR_TIMEOUT
 * variables name the file and the timeout. The tests check that it returns when another process
 * deletes the file, fails on timeout or on a bad timeout, and returns at once when the file is
 * already gone.
 */
package com.calvonex;

import static org.junit.jupiter.api.Assertions.*;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaitForFileRemovalTest
{
    @TempDir
    Path tmp;

    /**
     * Returns the wall-clock milliseconds that install took, which the tests compare against
     * expected windows.
     */
    private static long install(File f, String timeout) throws Exception
    {
        InstallerProxy ip = new InstallerProxy();
        ip.setVariable("WFFR_FILE", f.getPath());
        ip.setVariable("WFFR_TIMEOUT", timeout);
        long start = System.currentTimeMillis();
        new WaitForFileRemoval().install(ip);
        return System.currentTimeMillis() - start;
    }

    @Test
    void returnsOnceAnotherProcessDeletesTheFile() throws Exception
    {
        File f = Files.createFile(tmp.resolve("wffr")).toFile();
        // A background shell removes the file after about 2 seconds, so the action must still be
        // waiting when it happens.
        Process rm = new ProcessBuilder("sh", "-c", "sleep 2; rm -f " + f).start();
        long waited = install(f, "10");
        rm.waitFor();
        assertFalse(f.exists());
        // The window of 1500 to 5000 ms allows for process start-up around the 2-second delay and
        // stays well under the 10-second timeout.
        assertTrue(waited >= 1500 && waited < 5000, "waited " + waited);
    }

    @Test
    void alreadyGoneTimeoutAndBadTimeout() throws Exception
    {
        File f = Files.createFile(tmp.resolve("wffr")).toFile();
        NonfatalInstallException e = assertThrows(NonfatalInstallException.class, () -> install(f, "1"));
        assertEquals("Timeout exceeded.", e.getMessage());
        e = assertThrows(NonfatalInstallException.class, () -> install(f, "abc"));
        assertEquals("Invalid timeout specified.", e.getMessage());
        f.delete();
        // Once the file is deleted, a 1-second timeout must not be used up: the call returns
        // within 500 ms.
        assertTrue(install(f, "1") < 500);
    }
}

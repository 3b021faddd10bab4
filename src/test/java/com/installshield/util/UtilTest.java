/*
 * Runs commands through CommandUtils and checks exit code, stdout and stderr. It then runs this
 * class's main in a second VM to check that temp files are deleted when that VM exits, that
 * cleared ones are kept and that undeletable ones reach the locked files handler.
 */
package com.installshield.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class UtilTest
{
    @TempDir
    Path tmp;

    @Test
    @Timeout(60)
    void commandResult() throws Exception
    {
        // 1 MB on stderr before stdout: blocks unless both streams are read
        CommandResult r = CommandUtils.executeCommand("sh",
            new String[] {"-c", "head -c 1000000 /dev/zero >&2; echo out; exit 4"});
        // Each part of the result is checked on its own: exit code 4, the stdout line, and all
        // 1000000 stderr bytes.
        assertEquals(4, r.getExitCode());
        assertEquals("out\n", r.getStdout());
        assertEquals(1000000, r.getStderr().length());
    }

    /** Child VM: a deletable temp file, a cleared one, and one that cannot be deleted. */
    public static void main(String[] args) throws Exception
    {
        String gone = FileUtils.createTempFile();
        String locked = FileUtils.createTempFile();
        // The temp file is replaced by a non-empty directory, so deleting the path at exit fails.
        new File(locked).delete();
        new File(locked, "x").mkdirs();
        String kept = FileUtils.createTempFile();
        // Once cleared, this file is no longer deleted at exit and must survive.
        FileUtils.clearTempFile(kept);
        FileUtils.setLockedFilesHandler(files -> System.out.println("locked " + String.join(",", files)));
        System.out.println(gone + "\n" + locked + "\n" + kept);
    }

    @Test
    void exitHookDeletesTempFilesAndCallsHandler() throws Exception
    {
        // The child needs both the main classes and this test class, joined with the platform path
        // separator.
        String cp = FileUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath()
            + File.pathSeparator + UtilTest.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String java = System.getProperty("java.home") + "/bin/java";
        // Setting java.io.tmpdir puts the child's temp files under this test's temp directory.
        CommandResult r = CommandUtils.executeCommand(java,
            new String[] {"-Djava.io.tmpdir=" + tmp, "-cp", cp, UtilTest.class.getName()});
        String[] lines = r.getStdout().split("\n");
        assertEquals(0, r.getExitCode(), r.getStderr());
        assertFalse(new File(lines[0]).exists());
        assertTrue(new File(lines[1], "x").exists());
        assertTrue(new File(lines[2]).exists());
        // The handler prints last, after main has returned, and lists only the path it could not
        // delete.
        assertEquals("locked " + lines[1], lines[3]);
    }
}

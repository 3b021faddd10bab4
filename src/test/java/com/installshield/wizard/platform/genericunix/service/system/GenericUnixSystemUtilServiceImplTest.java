/*
 * Tests GenericUnixSystemUtilServiceImpl by running it as an installer in a second JVM started
 * through env. This lets the child's environment, user.home and temp directory be set, and its
 * delete-on-exit work happen after it ends. main makes the variable changes and prints values read
 * back; the test then sources the written .profile in a shell and reads .login to see what cleanup
 * wrote. The second test checks code 399 for an empty name and for a profile that cannot be
 * written.
 */
package com.installshield.wizard.platform.genericunix.service.system;

import static com.installshield.wizard.service.TestServices.withProperty;
import static org.junit.jupiter.api.Assertions.*;

import com.installshield.util.CommandResult;
import com.installshield.util.CommandUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.TestServices;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericUnixSystemUtilServiceImplTest {
    @TempDir
    Path tmp;

    /** The installer side, run in its own VM: args are the home and the files and folders to delete after exit. */
    public static void main(String[] args) throws Exception {
        // args[0] is the home directory the service starts with; the remaining arguments are the
        // paths to delete.
        GenericUnixSystemUtilServiceImpl s = TestServices.start(new GenericUnixSystemUtilServiceImpl(), args[0]);
        s.setEnvironmentVariable("GU_A", "one");
        // Two appends and a prepend, then /y taken off the end and /q added and taken off the
        // start, leave /p, the existing value and /x.
        s.appendEnvironmentVariable("GU_PATH", "/x", ":", 2);
        s.appendEnvironmentVariable("GU_PATH", "/y", ":", 2);
        s.prependEnvironmentVariable("GU_PATH", "/p", ":", 2);
        s.unAppendEnvironmentVariable("GU_PATH", "/y", ":", 2);
        s.prependEnvironmentVariable("GU_PATH", "/q", ":", 2);
        s.unPrependEnvironmentVariable("GU_PATH", "/q", ":", 2);
        s.setEnvironmentVariable("GU_GONE", "x");
        s.deleteEnvironmentVariable("GU_GONE");
        // One line of four values joined by |, which install returns to the test.
        System.out.println(s.getEnvironmentVariable("GU_PROBE") + "|" + s.getRawEnvironmentVariable("GU_PATH", 2)
            + "|" + s.getEnvironmentVariable("GU_LINES") + "|" + s.getEnvironmentVariable("HOME"));
        // Directories are registered for recursive deletion and other paths as single files; both
        // are removed only after this VM exits.
        for (int i = 1; i < args.length; i++) {
            if (new File(args[i]).isDirectory())
                s.deleteDirectoryOnExit(args[i], true);
            else
                s.deleteFileOnExit(args[i]);
        }
        s.cleanup();
    }

    /** Runs env with the arguments: variables to set, then the command. */
    private static String env(String... args) throws Exception {
        // A nonzero exit fails the test with the command's stderr as the message.
        CommandResult r = CommandUtils.executeCommand("/usr/bin/env", args);
        assertEquals(0, r.getExitCode(), r.getStderr());
        return r.getStdout();
    }

    /** Runs main in a new VM, then waits until the targets and the VM's temporary files are gone. */
    private String install(Path home, Path... targets) throws Exception {
        // A temp directory of the child's own, so the test can wait until the service's temporary
        // files in it are gone.
        Path vmTemp = Files.createTempDirectory(tmp, "vm");
        // env sets GU_PROBE with a space and a $ and GU_LINES with a newline, then runs java on
        // this class with user.home and java.io.tmpdir pointing at test directories.
        List<String> cmd = new ArrayList<>(List.of("GU_PROBE=a b$c", "GU_LINES=line1\nline2", System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Djava.io.tmpdir=" + vmTemp,
            getClass().getName(), home.toString()));
        for (Path target : targets)
            cmd.add(target.toString());
        String out = env(cmd.toArray(new String[0]));
        // Deletion happens after the child exits, so the test polls up to 100 times at 100 ms,
        // about 10 seconds, until the temp directory is empty and no target exists.
        for (int i = 0; i < 100 && (vmTemp.toFile().list().length > 0 || List.of(targets).stream().anyMatch(Files::exists)); i++)
            Thread.sleep(100);
        for (Path target : targets)
            assertFalse(Files.exists(target), target.toString());
        assertArrayEquals(new String[0], vmTemp.toFile().list());
        return out;
    }

    @Test
    void variablesPersistAtCleanupAndFilesGoAfterExit() throws Exception {
        // Existing contents let the test check that the files are added to and that a backup is
        // kept.
        Files.writeString(tmp.resolve(".profile"), "# mine\n");
        Files.writeString(tmp.resolve(".login"), "# mine\n");
        // a folder is deleted with what it holds
        Path folder = Files.createDirectories(tmp.resolve("a folder/sub"));
        Files.writeString(folder.resolve("f"), "x");
        String out = install(tmp, Files.writeString(tmp.resolve("delete me"), "x"), folder.getParent());
        // a value of two lines comes back as one, and the next reply stays in step
        assertEquals("a b$c|/p:`echo $GU_PATH`:/x|line1 line2|" + System.getenv("HOME") + "\n", out);

        // Sourcing the profile with GU_PATH=/base expands that literal, giving /p:/base:/x, and
        // GU_GONE stays unset.
        assertEquals("one|/p:/base:/x|unset\n", env("GU_PATH=/base", "/bin/sh", "-c",
            ". '" + tmp + "/.profile'; echo \"$GU_A|$GU_PATH|${GU_GONE-unset}\""));
        // .login gets csh setenv lines, with GU_PATH written as /p:/x and nothing for the deleted
        // variable.
        String login = Files.readString(tmp.resolve(".login"));
        assertTrue(login.contains("setenv GU_A one\n") && login.contains("setenv GU_PATH /p:/x\n")
            && !login.contains("GU_GONE"), login);
        // The original .login is kept beside it as .login~0~.
        assertEquals("# mine\n", Files.readString(tmp.resolve(".login~0~")));
    }

    /**
     * Runs chattr with the given flag on the file; the exit code is not checked.
     */
    private static void chattr(String flag, File file) throws Exception {
        try {
            CommandUtils.executeCommand("chattr", new String[] { flag, file.getPath() });
        }
        catch (java.io.IOException e) {
            // no chattr here: the file stays writable and the check is skipped
        }
    }

    @Test
    void noNameOrUnwritableProfileGives399() throws Exception {
        GenericUnixSystemUtilServiceImpl s = new GenericUnixSystemUtilServiceImpl();
        // An empty variable name is rejected with code 399.
        assertEquals(399, assertThrows(ServiceException.class, () -> s.setEnvironmentVariable("", "x")).getCode());

        File profile = Files.writeString(tmp.resolve(".profile"), "# mine\n").toFile();
        // Clears write permission for everyone.
        profile.setWritable(false, false);
        if (profile.canWrite())  // root writes anyway unless the file is immutable
            chattr("+i", profile);
        try {
            // If the file is still writable the test is skipped, not failed.
            Assumptions.assumeFalse(profile.canWrite(), "cannot make a file unwritable");
            // user.home points at the temp directory, so the service tries this .profile and fails
            // with 399.
            assertEquals(399, withProperty("user.home", tmp.toString(),
                () -> assertThrows(ServiceException.class, () -> s.setEnvironmentVariable("A", "b"))).getCode());
        }
        finally {
            // The immutable flag is cleared in finally so JUnit can delete the temp directory.
            chattr("-i", profile);
        }
    }
}

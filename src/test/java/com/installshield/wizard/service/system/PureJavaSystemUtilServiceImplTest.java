/*
 * Tests the pure-Java system service against real files under a JUnit temporary directory and a
 * real shell process. One test registers files and directories for deletion on exit, then checks
 * which are removed and which stay pending. Others check OS properties, process execution with
 * output redirection and the exit code, a start failure, and the 305 code for unsupported calls.
 */
package com.installshield.wizard.service.system;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.util.ProcessExecException;
import com.installshield.util.process.ExecuteProcessSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.TestServices;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PureJavaSystemUtilServiceImplTest
{
    @TempDir
    Path tmp;

    private final PureJavaSystemUtilServiceImpl svc = new PureJavaSystemUtilServiceImpl();

    @Test
    void deleteLockedFilesRemovesWhatWasRegistered() throws Exception
    {
        File d = TestServices.dir(tmp, "d", "r.txt", "locked.txt", "a/b/c/", "tree/sub/x.txt", "full/kept.txt");
        File registered = new File(d, "r.txt"), handed = new File(d, "locked.txt"), a = new File(d, "a"),
            tree = new File(d, "tree"), full = new File(d, "full");
        // The filesystem root cannot be removed, so it checks that deletion skips a directory it
        // cannot empty and keeps it registered.
        String root = File.listRoots()[0].getPath();
        svc.deleteFileOnExit(registered.getPath());
        // A registered path that does not exist must not stop the other deletions.
        svc.deleteFileOnExit(d + "/missing");
        // Removing a non-recursively registers a, a/b and a/b/c, so each empty level can go once
        // its child is gone. full keeps kept.txt, so it must survive.
        for (String dir : new String[] { a.getPath(), a + "/b", a + "/b/c", full.getPath(), root })
        {
            svc.deleteDirectoryOnExit(dir, false);
        }
        svc.deleteDirectoryOnExit(tree.getPath(), true);

        // handed was never registered, so it is removed only because it is passed here.
        svc.deleteLockedFiles(new String[] { handed.getPath() });

        for (File f : new File[] { registered, handed, a, tree })
        {
            assertFalse(f.exists(), f.getPath());
        }
        assertTrue(new File(full, "kept.txt").exists() && new File(root).exists());
        // entries other tests left in the shared table are not counted
        List pending = Collections.list(svc.filesToDeleteOnExit()).stream()
            .filter(f -> f.equals(root) || ((String) f).startsWith(tmp.toString())).sorted().toList();
        // Only the two directories that could not be deleted stay registered. The removed file,
        // the missing path and the a chain have left the table.
        assertEquals(List.of(root, full.getPath()), pending);
        assertFalse(Collections.list(svc.directoriesToRecursivelyDeleteOnExit()).contains(tree.getPath()));
        // Unregisters the leftovers so later tests do not meet them in the table.
        svc.removeFileToDeleteOnExit(full.getPath());
        svc.removeFileToDeleteOnExit(root);
    }

    @Test
    void getOSPropertiesGivesTheSystemsValues() throws Exception
    {
        Properties p = svc.getOSProperties();
        for (String key : new String[] { "os.name", "os.version", "os.arch" })
        {
            assertEquals(System.getProperty(key), p.getProperty(key));
        }
    }

    @Test
    void executeProcessReportsToItsSupportObject() throws Exception
    {
        // Neither parent directory exists yet, so executeProcess has to create them before
        // redirecting output.
        File out = new File(tmp + "/new/sub/out.txt"), err = new File(tmp + "/new/err/err.txt");
        ExecuteProcessSupport eps = new ExecuteProcessSupport("sh",
            new String[] { "-c", "echo hello; echo oops >&2; exit 3" }, out.getPath(), err.getPath());
        Vector lines = new Vector();
        // The expectations below show the type prefix as 0 for standard output and 1 for standard
        // error.
        eps.setProcessOutputHandler((line, type) -> lines.add(type + line));

        svc.executeProcess(eps, new Properties());

        // Exit status 3 is reported as a return code, not as a process error.
        assertTrue(eps.isProcessStarted() && eps.isProcessFinished() && !eps.isProcessError());
        assertEquals(3, eps.getProcessReturnCode());
        // tmp/new is created once and listed first, followed by each file's own new parent.
        assertArrayEquals(new String[] { tmp + "/new", out.getParent(), err.getParent() },
            eps.getCreatedFilesOrDirectories());
        assertEquals("hello\n", Files.readString(out.toPath()));
        assertEquals("oops\n", Files.readString(err.toPath()));
        assertTrue(lines.contains("0hello") && lines.contains("1oops"));
    }

    @Test
    void commandThatCannotStartSetsTheErrorFlag()
    {
        // The command path does not exist and there are no arguments or output files, so the
        // process cannot start.
        ExecuteProcessSupport eps = new ExecuteProcessSupport(tmp + "/none", null, null, null);
        ServiceException e = assertThrows(ServiceException.class, () -> svc.executeProcess(eps, null));
        assertInstanceOf(ProcessExecException.class, e.getCause());
        assertTrue(eps.isProcessError() && !eps.isProcessFinished());
    }

    @Test
    void unsupportedCallsGive305()
    {
        assertEquals(305, assertThrows(ServiceException.class, () -> svc.setEnvironmentVariable("V", "x")).getCode());
    }
}

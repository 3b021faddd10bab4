package com.installshield.wizard.service.system;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.util.ProcessExecException;
import com.installshield.util.process.ExecuteProcessSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class PureJavaSystemUtilServiceImplTest
{
    @TempDir
    File tmp;

    private final PureJavaSystemUtilServiceImpl svc = new PureJavaSystemUtilServiceImpl();

    @Test
    void flagsAreKeptApartAndSharedByInstances() throws Exception
    {
        SystemUtilService other = new PureJavaSystemUtilServiceImpl();
        svc.setRebootRequired(true);
        svc.setLogoutRequired(false);
        svc.setRebootOnExit(true);
        assertTrue(other.isRebootRequired() && !other.isLogoutRequired() && other.getRebootOnExit());
        svc.setRebootRequired(false);
        svc.setLogoutRequired(true);
        svc.setRebootOnExit(false);
        assertTrue(!other.isRebootRequired() && other.isLogoutRequired() && !other.getRebootOnExit());
        svc.setLogoutRequired(false);
    }

    private File file(String path, boolean dir) throws Exception
    {
        File f = new File(tmp, path);
        f.getParentFile().mkdirs();
        assertTrue(dir ? f.mkdir() : f.createNewFile());
        return f;
    }

    @Test
    void deleteLockedFilesRemovesWhatWasRegistered() throws Exception
    {
        File registered = file("r.txt", false), handed = file("locked.txt", false);
        File a = file("a", true), ab = file("a/b", true), abc = file("a/b/c", true);
        File tree = file("tree/sub/x.txt", false).getParentFile().getParentFile();
        File kept = file("full/kept.txt", false), full = kept.getParentFile();
        String root = File.listRoots()[0].getPath();
        svc.deleteFileOnExit(registered.getPath());
        svc.deleteFileOnExit(new File(tmp, "missing").getPath());
        for (File d : new File[] { a, ab, abc, full, new File(root) })
        {
            svc.deleteDirectoryOnExit(d.getPath(), false);
        }
        svc.deleteDirectoryOnExit(tree.getPath(), true);

        svc.deleteLockedFiles(new String[] { handed.getPath() });

        for (File f : new File[] { registered, handed, a, tree })
        {
            assertFalse(f.exists(), f.getPath());
        }
        assertTrue(kept.exists() && new File(root).exists());
        Vector pending = new Vector(Collections.list(svc.filesToDeleteOnExit()));
        assertEquals(2, pending.size());
        assertTrue(pending.contains(full.getPath()) && pending.contains(root));
        assertFalse(Collections.list(svc.directoriesToRecursivelyDeleteOnExit()).contains(tree.getPath()));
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
        File out = new File(tmp, "new/sub/out.txt");
        ExecuteProcessSupport eps = new ExecuteProcessSupport("sh",
            new String[] { "-c", "echo hello; echo oops >&2; exit 3" }, out.getPath(), null);
        Vector lines = new Vector();
        eps.setProcessOutputHandler((line, type) -> lines.add(type + line));

        svc.executeProcess(eps, new Properties());

        assertTrue(eps.isProcessStarted() && eps.isProcessFinished() && !eps.isProcessError());
        assertEquals(3, eps.getProcessReturnCode());
        assertArrayEquals(new String[] { new File(tmp, "new").getPath(), out.getParent() },
            eps.getCreatedFilesOrDirectories());
        assertEquals("hello\n", Files.readString(out.toPath()));
        assertTrue(lines.contains("0hello") && lines.contains("1oops"));
    }

    @Test
    void commandThatCannotStartSetsTheErrorFlag()
    {
        ExecuteProcessSupport eps = new ExecuteProcessSupport(new File(tmp, "none").getPath(), null, null, null);
        ServiceException e = assertThrows(ServiceException.class, () -> svc.executeProcess(eps, null));
        assertInstanceOf(ProcessExecException.class, e.getCause());
        assertTrue(eps.isProcessError() && !eps.isProcessFinished());
    }

    @Test
    void unsupportedCallsGive305()
    {
        Executable[] calls = {
            () -> svc.setEnvironmentVariable("V", "x"),
            () -> svc.setEnvironmentVariable("V", "x", 2),
            () -> svc.getEnvironmentVariable("V"),
            () -> svc.getRawEnvironmentVariable("V", 2),
            () -> svc.deleteEnvironmentVariable("V"),
            () -> svc.deleteEnvironmentVariable("V", 2),
            () -> svc.appendEnvironmentVariable("V", "x", ":", 2),
            () -> svc.prependEnvironmentVariable("V", "x", ":", 2),
            () -> svc.unAppendEnvironmentVariable("V", "x", ":", 2),
            () -> svc.unPrependEnvironmentVariable("V", "x", ":", 2),
            () -> svc.getOSServiceLevel(),
            () -> svc.addSystemStartupCommand("c"),
            () -> svc.removeSystemStartupCommand("c"),
            () -> svc.systemStartupCommands() };
        for (Executable call : calls)
        {
            assertEquals(305, assertThrows(ServiceException.class, call).getCode());
        }
    }
}

package com.installshield.wizard.platform.genericunix.service.system;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.ServicesDefinition;
import com.installshield.wizard.service.WizardServicesFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericUnixSystemUtilServiceImplTest {
    @TempDir
    Path tmp;

    /** The installer side, run in its own VM: args are the home and any file or folder to delete after exit. */
    public static void main(String[] args) throws Exception {
        GenericUnixSystemUtilServiceImpl s = new GenericUnixSystemUtilServiceImpl();
        s.initialize(new Properties(),
            WizardServicesFactory.createLocalWizardServices("test", args[0], new ServicesDefinition(), null));
        s.setEnvironmentVariable("GU_A", "one");
        s.appendEnvironmentVariable("GU_PATH", "/x", ":", 2);
        s.appendEnvironmentVariable("GU_PATH", "/y", ":", 2);
        s.prependEnvironmentVariable("GU_PATH", "/p", ":", 2);
        s.unAppendEnvironmentVariable("GU_PATH", "/y", ":", 2);
        s.prependEnvironmentVariable("GU_PATH", "/q", ":", 2);
        s.unPrependEnvironmentVariable("GU_PATH", "/q", ":", 2);
        s.setEnvironmentVariable("GU_GONE", "x");
        s.deleteEnvironmentVariable("GU_GONE");
        System.out.println(s.getEnvironmentVariable("GU_PROBE") + "|" + s.getRawEnvironmentVariable("GU_PATH", 2));
        if (args.length > 1 && new File(args[1]).isDirectory())
            s.deleteDirectoryOnExit(args[1], true);
        else if (args.length > 1)
            s.deleteFileOnExit(args[1]);
        s.cleanup();
    }

    private String run(Map<String, String> env, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.toFile())
            .redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().keySet().removeIf(k -> k.startsWith("GU_"));
        pb.environment().putAll(env);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** Runs main in a new VM, then waits until the target and the VM's temporary files are gone. */
    private String install(Path home, Path target) throws Exception {
        Path vmTemp = Files.createTempDirectory(tmp, "vm");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<String> cmd = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + home, "-Djava.io.tmpdir=" + vmTemp, getClass().getName(), home.toString()));
        if (target != null)
            cmd.add(target.toString());
        String out = run(Map.of("GU_PROBE", "a b$c"), cmd.toArray(new String[0]));
        for (int i = 0; i < 100 && (target != null && Files.exists(target) || vmTemp.toFile().list().length > 0); i++)
            Thread.sleep(100);
        assertFalse(target != null && Files.exists(target));
        assertArrayEquals(new String[0], vmTemp.toFile().list());
        return out;
    }

    @Test
    void variablesPersistAtCleanupAndFilesGoAfterExit() throws Exception {
        Files.writeString(tmp.resolve(".profile"), "# mine\n");
        Files.writeString(tmp.resolve(".login"), "# mine\n");
        String out = install(tmp, Files.writeString(tmp.resolve("delete me"), "x"));
        assertEquals("a b$c|/p:`echo $GU_PATH`:/x\n", out);

        String echo = "echo \"$GU_A|$GU_PATH|${GU_GONE-unset}\"";
        assertEquals("one|/p:/base:/x|unset\n", run(Map.of("GU_PATH", "/base"), "sh", "-c", ". ./.profile; " + echo));
        assertEquals("one|/p:/x|unset\n", run(Map.of(), "sh", "-c", ". ./.profile; " + echo));
        assertTrue(Files.readString(tmp.resolve(".profile")).startsWith("# mine\n# Begin "));
        String login = Files.readString(tmp.resolve(".login"));
        assertTrue(login.contains("setenv GU_A one\n") && login.contains("setenv GU_PATH /p:/x\n")
            && !login.contains("GU_GONE"), login);
        assertEquals("# mine\n", Files.readString(tmp.resolve(".profile~0~")));
        assertEquals("# mine\n", Files.readString(tmp.resolve(".login~0~")));

        // a folder alone is deleted too, with what it holds
        Path folder = Files.createDirectories(tmp.resolve("a folder/sub"));
        Files.writeString(folder.resolve("f"), "x");
        Path home2 = Files.createDirectory(tmp.resolve("home2"));
        install(home2, folder.getParent());
        // with nothing to delete, no temporary file is left either
        install(home2, null);
    }

    private static void chattr(String flag, File file) throws InterruptedException {
        try {
            new ProcessBuilder("chattr", flag, file.getPath()).start().waitFor();
        }
        catch (java.io.IOException e) {
            // no chattr here: the file stays writable and the check is skipped
        }
    }

    @Test
    void noNameOrUnwritableProfileGives399() throws Exception {
        GenericUnixSystemUtilServiceImpl s = new GenericUnixSystemUtilServiceImpl();
        assertEquals(399, assertThrows(ServiceException.class, () -> s.setEnvironmentVariable("", "x")).getCode());

        File profile = Files.writeString(tmp.resolve(".profile"), "# mine\n").toFile();
        profile.setWritable(false, false);
        if (profile.canWrite())  // root writes anyway unless the file is immutable
            chattr("+i", profile);
        String home = System.getProperty("user.home");
        try {
            Assumptions.assumeFalse(profile.canWrite(), "cannot make a file unwritable");
            System.setProperty("user.home", tmp.toString());
            assertEquals(399, assertThrows(ServiceException.class, () -> s.setEnvironmentVariable("A", "b")).getCode());
        }
        finally {
            System.setProperty("user.home", home);
            chattr("-i", profile);
        }
    }
}

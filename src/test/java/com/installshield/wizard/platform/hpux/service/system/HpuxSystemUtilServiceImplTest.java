/*
 * Tests HpuxSystemUtilServiceImpl's environment variable calls with user.home pointed at a temp
 * directory holding a .profile and a .login. run sets, appends, prepends and deletes variables and
 * reads them back. The outer test then checks that both startup files kept their first line and
 * gained the values, that the deleted variable left no trace, and that logout but not reboot was
 * flagged. run also checks that deleteLockedFiles runs the remover script whose path HpuxUtils
 * keeps in rmlfDest.
 */
package com.installshield.wizard.platform.hpux.service.system;

import static com.installshield.wizard.service.TestServices.withProperty;
import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.platform.hpux.HpuxUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.TestServices;
import com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HpuxSystemUtilServiceImplTest
{
    @Test
    void variablesGoToStartupScriptsAndThisProcess(@TempDir Path home) throws Exception
    {
        Path profile = Files.writeString(home.resolve(".profile"), "PS1='$ '\n");
        Path login = Files.writeString(home.resolve(".login"), "set prompt='% '\n");
        // The test reads the logout and reboot flags through a separate instance and clears both
        // first, so the check after run sees only what the service set.
        PureJavaSystemUtilServiceImpl flags = new PureJavaSystemUtilServiceImpl();
        flags.setLogoutRequired(false);
        flags.setRebootRequired(false);
        try
        {
            withProperty("user.home", home.toString(), () -> run(home));
            assertTrue(flags.isLogoutRequired() && !flags.isRebootRequired());
        }
        finally
        {
            // Cleared in finally so later tests do not start with logout required.
            flags.setLogoutRequired(false);
        }
        String sh = Files.readString(profile);
        String csh = Files.readString(login);
        // IST_HPUX_PATH was prepended, so /opt/bin is followed by a colon.
        assertTrue(sh.startsWith("PS1='$ '\n") && sh.contains("/opt/a b:/opt/c") && sh.contains("/opt/bin:"), sh);
        assertTrue(csh.startsWith("set prompt='% '\n") && csh.contains("/opt/a b:/opt/c"), csh);
        assertFalse(sh.contains("IST_HPUX_GONE") || csh.contains("IST_HPUX_GONE"));
    }

    private static Object run(Path home) throws Exception
    {
        HpuxSystemUtilServiceImpl s = TestServices.start(new HpuxSystemUtilServiceImpl(), home.toString());
        // PATH, which the test leaves alone, reads back as this process's own value.
        assertEquals(System.getenv("PATH"), s.getEnvironmentVariable("PATH"));

        s.setEnvironmentVariable("IST_HPUX_VAR", "/opt/a b");
        s.appendEnvironmentVariable("IST_HPUX_VAR", "/opt/c", ":", 2);
        s.prependEnvironmentVariable("IST_HPUX_PATH", "/opt/bin", ":", 2);
        s.setEnvironmentVariable("IST_HPUX_GONE", "x");
        s.deleteEnvironmentVariable("IST_HPUX_GONE");
        // Values set in this run read back at once, appended parts joined by the colon.
        assertEquals("/opt/a b:/opt/c", s.getEnvironmentVariable("IST_HPUX_VAR"));
        assertEquals("/opt/a b:/opt/c", s.getRawEnvironmentVariable("IST_HPUX_VAR", 2));
        assertEquals("/opt/bin", s.getEnvironmentVariable("IST_HPUX_PATH"));
        // A deleted variable reads back as null.
        assertNull(s.getEnvironmentVariable("IST_HPUX_GONE"));
        assertEquals(399, assertThrows(ServiceException.class, () -> s.setEnvironmentVariable("", "x")).getCode());

        // a remover as loadLibrary leaves it runs for a folder alone
        Field rmlf = HpuxUtils.class.getDeclaredField("rmlfDest");
        rmlf.setAccessible(true);
        // The script deletes its second and fourth arguments and itself, so its disappearance
        // shows the service ran it.
        Path remover = Files.writeString(home.resolve("rmlf.sh"), "#!/bin/sh\nrm -f \"$2\" \"$4\" \"$0\"\n");
        remover.toFile().setExecutable(true);
        rmlf.set(null, remover.toString());
        s.deleteDirectoryOnExit(home.resolve("folder").toString(), true);
        s.deleteLockedFiles(new String[0]);
        // Waits up to 50 × 100 ms, about 5 seconds, for the script to remove itself.
        for (int i = 0; i < 50 && Files.exists(remover); i++)
            Thread.sleep(100);
        assertFalse(Files.exists(remover));

        // cleanup ends the service before the outer test reads the startup files.
        s.cleanup();
        return null;
    }
}

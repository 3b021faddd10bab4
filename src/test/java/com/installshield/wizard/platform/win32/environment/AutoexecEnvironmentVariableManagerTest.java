/*
 * Drives AutoexecEnvironmentVariableManager through two sessions on a temporary autoexec.bat. The
 * first sets and appends variables and persists them; the second reads a value back, deletes it
 * and persists again. Each persist keeps a numbered copy of the previous file, and each change
 * raises the reboot-required flag. The test reads that flag through a separate
 * PureJavaSystemUtilServiceImpl, so it expects the flag to be shared between instances, and clears
 * it at the end so it does not leak into other tests.
 */
package com.installshield.wizard.platform.win32.environment;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.platform.win32.Win32SystemUtilServiceImpl;
import com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoexecEnvironmentVariableManagerTest
{
    @TempDir
    Path tmp;

    @Test
    void writesSectionKeepsNumberedBackupsAndAsksForReboot() throws Exception
    {
        String original = "@ECHO OFF\nPROMPT $P$G\n";
        Path autoexec = Files.writeString(tmp.resolve("autoexec.bat"), original);
        // only autoexec.<digits> counts for the backup number
        for (String f : new String[] {"autoexec.3", "autoexec.7x"})
            Files.createFile(tmp.resolve(f));
        Win32SystemUtilServiceImpl svc = new Win32SystemUtilServiceImpl();
        PureJavaSystemUtilServiceImpl flags = new PureJavaSystemUtilServiceImpl();
        try
        {
            // Both flags are cleared first so the later checks see only what this manager set.
            flags.setRebootRequired(false);
            flags.setLogoutRequired(false);
            AutoexecEnvironmentVariableManager m = new AutoexecEnvironmentVariableManager(svc, autoexec.toString());
            m.initialize();
            m.setVariable("JAVA_HOME", "C:\\jdk");
            m.appendVariable("PATH", "C:\\app", ";");
            // The flag is raised as soon as a variable changes, before anything is written, and a
            // reboot is asked for rather than a logout.
            assertTrue(flags.isRebootRequired() && !flags.isLogoutRequired());
            m.makeUpdatePersistent();
            String first = Files.readString(autoexec);
            // The managed section follows the untouched original content.
            assertTrue(first.startsWith(original), first);
            // Each variable gets a REM marker with its index. The appended PATH uses a GOTO block,
            // so an empty PATH becomes C:\app without a leading ';'.
            for (String line : new String[] {"REM var 0 JAVA_HOME=C:\\jdk", "SET JAVA_HOME=C:\\jdk", "REM var 1 ; PATH=%PATH%;C:\\app",
                "if x%PATH%x == xx GOTO NO_PATH", "SET PATH=%PATH%;C:\\app", "GOTO END_PATH", ":NO_PATH", "SET PATH=C:\\app", ":END_PATH"})
                assertTrue(first.contains(line + "\n"), line);
            // The highest numeric backup is autoexec.3 and autoexec.7x is ignored, so the first
            // backup is autoexec.4, which holds the original.
            assertEquals(original, Files.readString(tmp.resolve("autoexec.4")));

            flags.setRebootRequired(false);
            m = new AutoexecEnvironmentVariableManager(svc, autoexec.toString());
            m.initialize();
            // A fresh manager finds the value by reading the section written above.
            assertEquals("C:\\jdk", m.getVariable("JAVA_HOME"));
            m.deleteVariable("JAVA_HOME");
            m.makeUpdatePersistent();
            assertTrue(flags.isRebootRequired());
            // The second persist backs up the first result as autoexec.5.
            assertEquals(first, Files.readString(tmp.resolve("autoexec.5")));
            assertFalse(Files.readString(autoexec).contains("JAVA_HOME"));
        }
        finally
        {
            flags.setRebootRequired(false);
        }
    }
}

package com.installshield.wizard.platform.win32.environment;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.platform.win32.Win32SystemUtilServiceImpl;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoexecEnvironmentVariableManagerTest
{
    @TempDir
    Path tmp;

    @Test
    void writesSectionKeepsBackupsAndAsksForReboot() throws Exception
    {
        String original = "@ECHO OFF\nPROMPT $P$G\n";
        Path autoexec = Files.writeString(tmp.resolve("autoexec.bat"), original);
        Win32SystemUtilServiceImpl svc = new Win32SystemUtilServiceImpl();
        svc.setRebootRequired(false);

        AutoexecEnvironmentVariableManager m = new AutoexecEnvironmentVariableManager(svc, autoexec.toString());
        m.initialize();
        m.setVariable("JAVA_HOME", "C:\\jdk");
        m.appendVariable("PATH", "C:\\app", ";");
        assertTrue(svc.isRebootRequired());
        m.makeUpdatePersistent();
        String first = Files.readString(autoexec);
        assertTrue(first.startsWith(original), first);
        for (String line : new String[] {"REM var 0 JAVA_HOME=C:\\jdk", "SET JAVA_HOME=C:\\jdk", "REM var 1 ; PATH=%PATH%;C:\\app",
            "if x%PATH%x == xx GOTO NO_PATH", "SET PATH=%PATH%;C:\\app", "GOTO END_PATH", ":NO_PATH", "SET PATH=C:\\app", ":END_PATH"})
            assertTrue(first.contains(line + "\n"), line);
        assertEquals(original, Files.readString(tmp.resolve("autoexec.1")));

        svc.setRebootRequired(false);
        m = new AutoexecEnvironmentVariableManager(svc, autoexec.toString());
        m.initialize();
        assertEquals("C:\\jdk", m.getVariable("JAVA_HOME"));
        m.deleteVariable("JAVA_HOME");
        m.makeUpdatePersistent();
        assertTrue(svc.isRebootRequired());
        assertEquals(first, Files.readString(tmp.resolve("autoexec.2")));
        assertFalse(Files.readString(autoexec).contains("JAVA_HOME"));
    }

    @Test
    void backupNumberFollowsTheHighest() throws Exception
    {
        AutoexecEnvironmentVariableManager m = new AutoexecEnvironmentVariableManager(null, "unused");
        String dir = tmp.toString();
        assertEquals(dir + File.separator + "AUTOEXEC.1", m.getBackupFileName(dir, "AUTOEXEC.BAT"));
        for (String f : new String[] {"AUTOEXEC.1", "AUTOEXEC.3", "AUTOEXEC.BAK", "AUTOEXEC.7x", "AUTOEXECX.9", "autoexec.8"})
            Files.createFile(tmp.resolve(f));
        assertEquals(dir + File.separator + "AUTOEXEC.4", m.getBackupFileName(dir, "AUTOEXEC.BAT"));
        assertEquals(dir + File.separator + "autoexec.9", m.getBackupFileName(dir, "autoexec"));
    }
}

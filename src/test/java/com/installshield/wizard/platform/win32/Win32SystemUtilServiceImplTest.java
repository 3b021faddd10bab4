package com.installshield.wizard.platform.win32;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.platform.win32.environment.ProcessEnvironmentVariableManager;
import com.installshield.wizard.service.WizardServicesFactory;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Win32SystemUtilServiceImplTest
{
    @Test
    void environmentVariableIsReadFromThisProcess(@TempDir Path tmp) throws Exception
    {
        Win32SystemUtilServiceImpl s = new Win32SystemUtilServiceImpl();
        s.initialize(new Properties(), WizardServicesFactory.createLocalWizardServices("t", tmp.toString(), null, null));
        assertEquals(System.getenv("PATH"), s.getEnvironmentVariable("PATH"));
        assertNull(s.getEnvironmentVariable("IST_WIN32_VAR"));
        // the service applies each change to the process through this manager
        ProcessEnvironmentVariableManager process = new ProcessEnvironmentVariableManager();
        process.setVariable("IST_WIN32_VAR", "C:\\app");
        assertEquals("C:\\app", s.getEnvironmentVariable("IST_WIN32_VAR"));
        process.deleteVariable("IST_WIN32_VAR");
        assertNull(s.getEnvironmentVariable("IST_WIN32_VAR"));
        process.setVariable("Ist_Win32_Var", "C:\\bin");
        assertEquals("C:\\bin", s.getEnvironmentVariable("iST_wIN32_vAR"));
    }
}

/*
 * Checks that Win32SystemUtilServiceImpl answers environment lookups from the running process:
 * PATH matches System.getenv, and a variable that is not set gives null rather than an error.
 */
package com.installshield.wizard.platform.win32;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.TestServices;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Win32SystemUtilServiceImplTest
{
    @Test
    void environmentVariableIsReadFromThisProcess(@TempDir Path tmp) throws Exception
    {
        Win32SystemUtilServiceImpl s = TestServices.start(new Win32SystemUtilServiceImpl(), tmp.toString());
        assertEquals(System.getenv("PATH"), s.getEnvironmentVariable("PATH"));
        // Relies on IST_WIN32_VAR not being set in the test's environment.
        assertNull(s.getEnvironmentVariable("IST_WIN32_VAR"));
    }
}

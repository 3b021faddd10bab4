/*
 * Checks the parts of Win32FileServiceImpl that this test expects to work on any platform: file
 * name validation, named directory lookup and setting a file executable, each with its error code.
 * It also checks a compatibility score that follows the os.name property. The service is started
 * against a temporary home, and os.name and os.version are changed only for the length of one
 * call.
 */
package com.installshield.wizard.platform.win32;

import static com.installshield.wizard.service.TestServices.withProperty;
import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.ServiceImplementor;
import com.installshield.wizard.service.TestServices;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Win32FileServiceImplTest
{
    @Test
    void javaPathsWithoutTheDll(@TempDir Path tmp) throws Exception
    {
        Win32FileServiceImpl s = TestServices.start(new Win32FileServiceImpl(), tmp.toString());

        // A drive colon, backslashes and spaces pass, while a colon elsewhere fails with 315.
        s.validateFileName("C:\\Program Files\\My App\\a.txt");
        assertEquals(315, assertThrows(ServiceException.class, () -> s.validateFileName("ab:c")).getCode());

        assertEquals(System.getProperty("user.home"), s.getNamedDirectory("home"));
        // Unknown directory names fail with 314.
        assertEquals(314, assertThrows(ServiceException.class, () -> s.getNamedDirectory("nowhere")).getCode());

        s.setFileExecutable(Files.createFile(tmp.resolve("run.exe")).toString());
        String missing = tmp.resolve("missing.exe").toString();
        // A missing file and a directory both fail with 399, and the message names the path.
        ServiceException e = assertThrows(ServiceException.class, () -> s.setFileExecutable(missing));
        assertEquals(399, e.getCode());
        assertTrue(e.getMessage().contains(missing));
        assertEquals(399, assertThrows(ServiceException.class, () -> s.setFileExecutable(tmp.toString())).getCode());
    }

    private static int score(ServiceImplementor s, String name, String version) throws Exception
    {
        // The two properties are nested so both hold during the call and both are restored
        // afterwards, even if it throws.
        return withProperty("os.name", name, () -> withProperty("os.version", version, s::getSystemCompatibility));
    }

    @Test
    void compatibleOnlyWithWindows() throws Exception
    {
        // Windows scores 5 and Linux 0 with the same version, so the name decides.
        assertEquals(5, score(new Win32FileServiceImpl(), "Windows 10", "10.0"));
        assertEquals(0, score(new Win32FileServiceImpl(), "Linux", "10.0"));
    }
}

package com.installshield.wizard.platform.win32;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServicesFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Win32FileServiceImplTest
{
    @Test
    void javaPathsWithoutTheDll(@TempDir Path tmp) throws Exception
    {
        Win32FileServiceImpl s = new Win32FileServiceImpl();
        s.initialize(new Properties(), WizardServicesFactory.createLocalWizardServices("t", tmp.toString(), null, null));

        s.validateFileName("C:\\Program Files\\My App\\a.txt");
        s.validateFileName("d:");
        for (String bad : new String[] {"ab:c", "C:\\a:b", ":x", "C:\\a*", "a?", "a|b"})
            assertEquals(315, assertThrows(ServiceException.class, () -> s.validateFileName(bad)).getCode(), bad);

        assertEquals(System.getProperty("user.home"), s.getNamedDirectory("home"));
        assertEquals(314, assertThrows(ServiceException.class, () -> s.getNamedDirectory("nowhere")).getCode());

        s.setFileExecutable(Files.createFile(tmp.resolve("run.exe")).toString());
        String missing = tmp.resolve("missing.exe").toString();
        ServiceException e = assertThrows(ServiceException.class, () -> s.setFileExecutable(missing));
        assertEquals(399, e.getCode());
        assertTrue(e.getMessage().contains(missing));
        assertEquals(399, assertThrows(ServiceException.class, () -> s.setFileExecutable(tmp.toString())).getCode());
    }

    @Test
    void compatibleOnlyWithWindows()
    {
        String name = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        try
        {
            System.setProperty("os.name", "Windows 10");
            System.setProperty("os.version", "10.0");
            assertEquals(5, new Win32FileServiceImpl().getSystemCompatibility());
            assertEquals(5, new Win32SystemUtilServiceImpl().getSystemCompatibility());
            System.setProperty("os.version", "unknown");
            assertEquals(0, new Win32FileServiceImpl().getSystemCompatibility());
            System.setProperty("os.name", "Linux");
            System.setProperty("os.version", "10.0");
            assertEquals(0, new Win32FileServiceImpl().getSystemCompatibility());
        }
        finally
        {
            System.setProperty("os.name", name);
            System.setProperty("os.version", version);
        }
    }
}

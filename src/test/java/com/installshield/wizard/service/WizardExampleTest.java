package com.installshield.wizard.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Runs examples/WizardExample.java as the README does. */
class WizardExampleTest
{
    @Test
    void examplePlaysTheWizardWithTheGenericUnixServices() throws Exception
    {
        File file = File.createTempFile("example", ".txt");
        try
        {
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                    "examples/WizardExample.java", "examples/wizard-home", file.getPath()).redirectErrorStream(true);
            pb.environment().put("HOME", file.getParent());
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(0, p.waitFor(), out);
            assertTrue(out.contains("fileService: com.installshield.wizard.platform.genericunix.service.file.GenericUnixFileServiceImpl"), out);
            assertTrue(out.contains("systemUtilService: com.installshield.wizard.platform.genericunix.service.system.GenericUnixSystemUtilServiceImpl"), out);
            assertTrue(out.contains("executable before: false\nexecutable after: true\n"), out);
            assertTrue(out.contains("HOME: " + file.getParent() + "\n"), out);
            assertTrue(file.canExecute());
        }
        finally
        {
            Files.delete(file.toPath());
        }
    }
}

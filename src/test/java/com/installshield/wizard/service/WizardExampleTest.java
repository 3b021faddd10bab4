/*
 * Runs the example wizard as a child process in the JDK's single-file source mode, with
 * target/classes on the class path and relative paths to examples. It therefore needs a built
 * project and the project root as the working directory. env sets HOME to the temporary directory
 * so the example's printed HOME can be checked. The test expects the generic Unix services to be
 * chosen and the given file to become executable.
 */
package com.installshield.wizard.service;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.util.CommandResult;
import com.installshield.util.CommandUtils;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs examples/WizardExample.java as the README does. */
class WizardExampleTest
{
    @Test
    void examplePlaysTheWizardWithTheGenericUnixServices(@TempDir Path tmp) throws Exception
    {
        File file = Files.writeString(tmp.resolve("example.txt"), "hello\n").toFile();
        // java.home names the running runtime, so the child uses the same Java.
        CommandResult r = CommandUtils.executeCommand("/usr/bin/env", new String[] {"HOME=" + tmp,
            System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
            "examples/WizardExample.java", "examples/wizard-home", file.getPath()});
        String out = r.getStdout();
        // Output and error text are attached so a failure shows what the example printed.
        assertEquals(0, r.getExitCode(), out + r.getStderr());
        assertTrue(out.contains("fileService: com.installshield.wizard.platform.genericunix.service.file.GenericUnixFileServiceImpl"), out);
        assertTrue(out.contains("systemUtilService: com.installshield.wizard.platform.genericunix.service.system.GenericUnixSystemUtilServiceImpl"), out);
        assertTrue(out.contains("executable before: false\nexecutable after: true\n"), out);
        // Shows that the HOME value set through env reached the example.
        assertTrue(out.contains("HOME: " + tmp + "\n"), out);
        assertTrue(file.canExecute());
    }
}

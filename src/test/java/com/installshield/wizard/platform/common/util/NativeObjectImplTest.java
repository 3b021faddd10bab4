/*
 * Tests NativeObjectImpl, which runs a shell script as a child process, writes one method name
 * with its arguments per line and returns the script's one-line reply. Each script must first
 * print a fixed number and then the version 1 before looping over "method args" lines until
 * "stop". The tests cover the bundled support script, a per-call timeout after which the next call
 * starts the script again, one retry of a call that got ERROR, and rejection of a wrong first line
 * or version with code 1.
 */
package com.installshield.wizard.platform.common.util;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.TestServices;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeObjectImplTest {
    @TempDir
    Path tmp;

    /**
     * Writes the text to a file in the temp directory, marks it executable and returns its path,
     * so the #!/bin/sh line at the top of each text picks the shell.
     */
    private String script(String name, String text) throws Exception {
        Path p = Files.writeString(tmp.resolve(name), text);
        p.toFile().setExecutable(true);
        return p.toString();
    }

    @Test
    void mainAsksTheSupportScriptForTheOwnerOfPasswdFiveTimes() throws Exception {
        Path script = tmp.resolve("gushellsupport.sh");
        // The support script is a classpath resource; it is copied to a real file so that it can
        // be executed.
        try (InputStream in = getClass().getResourceAsStream("/reslib/genericunixppk/gushellsupport.sh")) {
            Files.copy(in, script, StandardCopyOption.REPLACE_EXISTING);
        }
        script.toFile().setExecutable(true);
        // The expected owner comes from java.nio, so the script's answer is checked against the
        // file system and not against a fixed name.
        String owner = Files.getOwner(Path.of("/etc/passwd")).getName();
        // its last call fails on purpose: the trace on System.err is dropped
        String out = TestServices.stdout(() -> {
            NativeObjectImpl.main(new String[] { script.toString() });
            return null;
        });
        // Five identical lines of "got =" followed by the owner.
        assertEquals(("got =" + owner + "\n").repeat(5), out);

        // quotes and backquotes in an argument reach the script as they are
        Path quoted = Files.writeString(tmp.resolve("say \"hi\" `date` $HOME"), "x");
        NativeObjectImpl no = new NativeObjectImpl(script.toString());
        // The file name holds quotes, backquotes and $HOME; if the script's shell expanded them,
        // it would look up another path and the owner would not match.
        assertEquals(owner, no.invokeMethod("getFileOwner", new String[] { quoted.toString() }));
        no.destroy();
    }

    @Test
    void aStalledCallEndsAtItsTimeout() throws Exception {
        // The script prints the number and version the constructor expects, then loops: "stop"
        // exits, "stall" sleeps 20 seconds, and anything else replies ok.
        String s = script("stall.sh", "#!/bin/sh\necho 829498192872947\necho 1\nwhile read m a; do case $m in\n"
            + "stop) exit 0 ;; stall) sleep 20 ;; *) echo ok ;; esac; done\n");
        NativeObjectImpl no = new NativeObjectImpl(s);
        // The third argument is a 300 ms call timeout; the 10 second preemptive limit fails the
        // test if the call instead waits out the 20 second sleep.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> assertThrows(ServiceException.class, () -> no.invokeMethod("stall", new String[0], 300)));
        // the script is started again for the next call
        assertEquals("ok", no.invokeMethod("other", new String[0]));
        no.destroy();
    }

    @Test
    void protocolChecksAndSingleRetryAfterError() throws Exception {
        // each start is counted; "flaky" fails in the first process only, "broken" always
        String s = script("fake.sh", "#!/bin/sh\necho x >>\"$0.starts\"\nn=`wc -l <\"$0.starts\"`\n"
            + "echo 829498192872947\necho 1\nwhile read m a; do case $m in\n"
            + "stop) exit 0 ;; flaky) [ $n -gt 1 ] && echo ok$n || echo ERROR ;;\n"
            + "*) echo ERROR ;; esac; done\n");
        // Each start appends a line to fake.sh.starts and counts the lines into n, so n tells the
        // script which start it is.
        NativeObjectImpl no = new NativeObjectImpl(s);
        // "ok2" means the first process replied ERROR and the call was retried in a second
        // process.
        assertEquals("ok2", no.invokeMethod("flaky", new String[0]));
        assertThrows(ServiceException.class, () -> no.invokeMethod("broken", new String[0]));
        // Three starts: the first fails flaky, the second answers ok2 and then fails broken, and
        // the single retry of broken starts a third, whose ERROR is thrown.
        assertEquals(3, Files.readAllLines(Path.of(s + ".starts")).size());
        no.destroy();
        assertFalse(no.isAlive());

        String wrongMagic = script("magic.sh", "#!/bin/sh\necho 42\necho 1\n");
        String wrongVersion = script("version.sh", "#!/bin/sh\necho 829498192872947\necho 2\n");
        // Both a wrong first line (42) and a version of 2 make the constructor throw with code 1.
        assertEquals(1, assertThrows(ServiceException.class, () -> new NativeObjectImpl(wrongMagic)).getCode());
        assertEquals(1, assertThrows(ServiceException.class, () -> new NativeObjectImpl(wrongVersion)).getCode());
    }
}

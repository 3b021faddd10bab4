package com.installshield.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class UtilTest
{
    @TempDir
    Path tmp;

    @Test
    void fileNameHelpers()
    {
        assertEquals("/a/b/c", FileUtils.normalizeFileName("/a//b\\c/"));
        assertEquals("/a", FileUtils.getParent("/a/b"));
        assertNull(FileUtils.getParent("/"));
        assertEquals("b.txt", FileUtils.getName("/a/b.txt"));
        assertEquals("/a/b", FileUtils.createFileName("/a", "b"));
        assertEquals("/a/b", FileUtils.createFileName("/a/", "b"));
        assertEquals("/a/", FileUtils.appendSeparator("/a", "/"));
        assertTrue(FileUtils.comparePaths("/tmp/x/../y", "/tmp/y"));
        assertFalse(FileUtils.comparePaths("/tmp/x", "/tmp/y"));
    }

    @Test
    void tempFileCopiesResource() throws Exception
    {
        Path src = Files.writeString(tmp.resolve("src"), "#!/bin/sh\n");
        String copy = FileUtils.createTempFile(src.toUri().toURL(), "gulf.sh");
        FileUtils.clearTempFile(copy);
        assertEquals("gulf.sh", new File(copy).getName());
        assertEquals("#!/bin/sh\n", Files.readString(Path.of(copy)));
        Files.delete(Path.of(copy));
    }

    @Test
    @Timeout(60)
    void commandResult() throws Exception
    {
        // 1 MB on stderr before stdout: blocks unless both streams are read
        CommandResult r = CommandUtils.executeCommand("sh",
            new String[] {"-c", "head -c 1000000 /dev/zero >&2; echo out; exit 4"});
        assertEquals(4, r.getExitCode());
        assertEquals("out\n", r.getStdout());
        assertEquals(1000000, r.getStderr().length());
        assertEquals("x\n", CommandUtils.executeCommand("sh", new String[] {"-c", "echo x >&2"}).getStderr());
    }

    @Test
    void processExecToNewFolders() throws Exception
    {
        String out = tmp.resolve("a/b/out").toString();
        String err = tmp.resolve("a/err").toString();
        ProcessExec p = new ProcessExec("sh", new String[] {"-c", "echo one; echo two >&2; exit 3"}, out, err);
        Vector lines = new Vector();
        p.setProcessOutputHandler((line, type) -> lines.add(type + line));
        p.executeProcess();
        assertEquals(3, p.getExitCode());
        assertArrayEquals(new String[] {tmp.resolve("a").toString(), tmp.resolve("a/b").toString()},
            p.getCreatedDirectories());
        assertEquals("one\n", Files.readString(Path.of(out)));
        assertEquals("two\n", Files.readString(Path.of(err)));
        assertTrue(lines.contains("0one") && lines.contains("1two"));
        assertThrows(ProcessExecException.class,
            () -> new ProcessExec(tmp + "/none", null, null, null).executeProcess());
    }

    /** Child VM: a deletable temp file, a cleared one, and one that cannot be deleted. */
    public static void main(String[] args) throws Exception
    {
        String gone = FileUtils.createTempFile();
        String locked = FileUtils.createTempFile();
        new File(locked).delete();
        new File(locked, "x").mkdirs();
        String kept = FileUtils.createTempFile();
        FileUtils.clearTempFile(kept);
        FileUtils.setLockedFilesHandler(files -> System.out.println("locked " + String.join(",", files)));
        System.out.println(gone + "\n" + locked + "\n" + kept);
    }

    @Test
    void exitHookDeletesTempFilesAndCallsHandler() throws Exception
    {
        String cp = FileUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath()
            + File.pathSeparator + UtilTest.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String java = System.getProperty("java.home") + "/bin/java";
        CommandResult r = CommandUtils.executeCommand(java,
            new String[] {"-Djava.io.tmpdir=" + tmp, "-cp", cp, UtilTest.class.getName()});
        String[] lines = r.getStdout().split("\n");
        assertEquals(0, r.getExitCode(), r.getStderr());
        assertFalse(new File(lines[0]).exists());
        assertTrue(new File(lines[1], "x").exists());
        assertTrue(new File(lines[2]).exists());
        assertEquals("locked " + lines[1], lines[3]);
    }
}

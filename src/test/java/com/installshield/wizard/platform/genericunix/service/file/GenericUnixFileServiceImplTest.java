/*
 * Tests GenericUnixFileServiceImpl on the real file system in a JUnit temp directory, comparing
 * each answer with what java.nio or a shell reports. Several calls go through the shell script
 * object shared via GenericUnixShellInterface. File names therefore hold spaces and $ to check
 * that they are passed unexpanded. The first test also checks that cleanup ends that script and
 * that a new service starts it again. Owner changes are tried only as root, and deleteDirectory is
 * checked in its three modes with its error codes.
 */
package com.installshield.wizard.platform.genericunix.service.file;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.util.CommandUtils;
import com.installshield.util.FileAttributes;
import com.installshield.wizard.platform.common.util.GenericUnixFileAttributes;
import com.installshield.wizard.platform.common.util.NativeObjectImpl;
import com.installshield.wizard.platform.genericunix.utils.GenericUnixShellInterface;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.TestServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericUnixFileServiceImplTest {
    @TempDir
    Path tmp;

    /**
     * Starts a fresh service with the temp directory as its home; the tests that use the shell
     * script call cleanup at the end.
     */
    private GenericUnixFileServiceImpl service() {
        return TestServices.start(new GenericUnixFileServiceImpl(), tmp.toString());
    }

    /**
     * Gives the nine permission characters, e.g. mode 0640 becomes "rw-r-----".
     */
    private static String perms(Path p) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(p));
    }

    /**
     * Truncates to whole minutes, e.g. 1200000000000 ms becomes 20000000, so time checks ignore
     * differences below a minute.
     */
    private static long minute(long millis) {
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }

    @Test
    void scriptBackedCallsOnANameWithSpacesAndDollar() throws Exception {
        GenericUnixFileServiceImpl service = service();
        Path path = Files.writeString(tmp.resolve("my $HOME file"), "x");
        String file = path.toString();

        service.setFileAttributes(file, GenericUnixFileAttributes.getAttributeObject(0640));
        assertEquals("rw-r-----", perms(path));
        assertEquals(0640, GenericUnixFileAttributes.getMode(service.getFileAttributes(file)));
        // setFileExecutable adds the execute bit for owner, group and others: 0640 | 0111 = 0751,
        // shown as rwxr-x--x.
        service.setFileExecutable(file);
        assertEquals("rwxr-x--x", perms(path));
        FileAttributes none = GenericUnixFileAttributes.getAttributeObject(0);
        // A zero mode is applied too and leaves no permission bits.
        service.setFileAttributes(file, none);
        assertEquals("---------", perms(path));

        assertEquals(Files.getOwner(path).getName(), service.getFileOwner(file));
        // Changing the owner needs root, so these checks run only for that user.
        if ("root".equals(System.getProperty("user.name"))) {
            service.setFileOwner(file, "daemon");
            service.setFileOwnerGroup(file, "daemon");
            assertEquals("daemon", service.getFileOwner(file));
            assertEquals("daemon", service.getFileOwnerGroup(file));
        }
        // A missing file makes getFileOwner throw.
        assertThrows(ServiceException.class, () -> service.getFileOwner(tmp.resolve("missing").toString()));

        // Access and modified times differ, so passing them in the wrong order to setFileTimes
        // would fail one of the two checks below.
        long access = 1000000000000L, modified = 1200000000000L;
        service.setFileTimes(file, 0, access, modified);
        assertEquals(minute(modified), minute(Files.getLastModifiedTime(path).toMillis()));
        assertEquals(minute(access), minute(((FileTime)Files.getAttribute(path, "lastAccessTime")).toMillis()));
        // setFileModified moves only the modified time, here back to the access value.
        service.setFileModified(file, access);
        assertEquals(minute(access), minute(Files.getLastModifiedTime(path).toMillis()));

        assertTrue(Arrays.asList(service.getPartitionNames()).contains("/"));
        long free = service.getPartitionFreeSpace("/");
        // The free space for / may differ from Java's usable space by under 64 MiB (64L << 20
        // bytes), since other processes may write between the two reads.
        assertTrue(Math.abs(free - tmp.getRoot().toFile().getUsableSpace()) < (64L << 20), "free " + free);
        assertEquals(Files.getFileStore(Path.of("/")).type(), service.getPartitionFormat("/"));
        // The shell's umask builtin prints octal, e.g. "0022" parses to 18.
        String umask = CommandUtils.executeCommand("/bin/sh", new String[] {"-c", "umask"}).getStdout();
        int expected = Integer.parseInt(umask.trim(), 8);
        assertEquals(expected, service.getSystemUMask());

        // The script object is shared, so its state is checked before and after cleanup.
        NativeObjectImpl script = (NativeObjectImpl)GenericUnixShellInterface.getNativeObject();
        assertTrue(script.isAlive());
        service.cleanup();
        assertFalse(script.isAlive());
        // After cleanup a new service must start the script again to answer getFileOwner.
        GenericUnixFileServiceImpl again = service();
        assertEquals(Files.getOwner(path).getName(), again.getFileOwner(file));
        again.cleanup();
    }

    @Test
    void linkCallsReadAndChangeTheTarget() throws Exception {
        GenericUnixFileServiceImpl service = service();
        Path target = Files.writeString(tmp.resolve("t"), "x");
        Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-------"));
        if ("root".equals(System.getProperty("user.name")))
            Files.setOwner(target, target.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
        String link = Files.createSymbolicLink(tmp.resolve("l"), target).toString();
        service.setFileExecutable(link);
        // The mode change lands on the target: rw------- plus execute for all gives rwx--x--x.
        assertEquals("rwx--x--x", perms(target));
        // As root the target belongs to nobody, so this checks that the owner is read from the
        // target and not from the link.
        assertEquals(Files.getOwner(target).getName(), service.getFileOwner(link));
        service.cleanup();
    }

    @Test
    void directoriesAndNames() throws Exception {
        GenericUnixFileServiceImpl service = service();
        Path dir = Files.createDirectories(tmp.resolve("a $dir/sub"));
        Files.writeString(dir.resolve("f"), "x");
        Files.writeString(dir.getParent().resolve("g"), "x");
        String top = dir.getParent().toString();

        // not empty, no subdirectories: files go, a subdirectory stops it
        assertEquals(2, assertThrows(ServiceException.class, () -> service.deleteDirectory(top, false, false)).getCode());
        // The failed call still removed g beside the subdirectory: files deleted before the
        // subdirectory stopped it stay deleted.
        assertFalse(Files.exists(dir.getParent().resolve("g")));
        // Only-if-empty also fails with code 2 while sub remains.
        assertEquals(2, assertThrows(ServiceException.class, () -> service.deleteDirectory(top, true, false)).getCode());
        // sub holds only f, so with neither flag f goes and then sub, returning 0.
        assertEquals(0, service.deleteDirectory(dir.toString(), false, false));
        assertFalse(Files.exists(dir));
        // top is now empty, so only-if-empty succeeds.
        assertEquals(0, service.deleteDirectory(top, true, false));
        assertFalse(Files.exists(dir.getParent()));
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("f"), "x");
        // With the third flag the whole tree goes, files and subdirectories alike.
        assertEquals(0, service.deleteDirectory(top, false, true));
        assertFalse(Files.exists(dir.getParent()));
        // Deleting the root is refused with code 305.
        assertEquals(305, assertThrows(ServiceException.class, () -> service.deleteDirectory("/", true, false)).getCode());

        service.validateFileName("/a dir/a file.txt");
        // A ? in the name makes validateFileName throw code 315.
        assertEquals(315, assertThrows(ServiceException.class, () -> service.validateFileName("a?b")).getCode());
        assertTrue(service.supportsLongFileNames(tmp.toString()));
        // A missing path reports no long-name support.
        assertFalse(service.supportsLongFileNames(tmp.resolve("missing").toString()));
        // The padded " /dev/cd " giving type 2 shows the name is trimmed before it is matched;
        // /dev/fd0 and / give type 1.
        assertEquals(2, service.getPartitionType(" /dev/cd "));
        assertEquals(1, service.getPartitionType("/dev/fd0"));
        assertEquals(1, service.getPartitionType("/"));
    }
}

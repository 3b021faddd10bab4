/*
 * Tests SolarisFileServiceImpl without its native library. It covers partition queries read from a
 * mount table file named by reflection, partition types from device names, and deleteDirectory
 * modes with their codes. It also covers file name validation and cleanup's handling of the
 * deferred list. The last test subclasses the service so that mode reads and writes go through
 * java.nio, leaving cleanup's own logic under test.
 */
package com.installshield.wizard.platform.solaris;

import static com.installshield.wizard.service.TestServices.dir;
import static org.junit.jupiter.api.Assertions.*;

import com.installshield.util.FileAttributes;
import com.installshield.wizard.platform.common.util.GenericUnixFileAttributes;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.TestServices;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SolarisFileServiceImplTest
{
    @TempDir
    Path tmp;

    @Test
    void partitionsComeFromTheMountTable() throws Exception
    {
        // The table mixes a comment, a blank line, leading spaces, tabs, a one-field line and a /b
        // line with no type or options.
        Path tab = Files.writeString(tmp.resolve("mnttab"), "# comment\n\n  /dev/dsk/c0t0d0s0\t/\tufs\trw,intr,largefiles\t1\n"
            + "lonely\n/dev/dsk/c0t0d0s7   /export/home  ufs ro,intr 1\n/dev/b /b\n");
        Vector events = new Vector();
        SolarisFileServiceImpl s = TestServices.start(new SolarisFileServiceImpl(), tmp.toString(), (o, event, m) -> events.add(event));
        assertTrue(events.contains("err"), "the missing native library is logged, the service starts");
        var name = SolarisFileServiceImpl.class.getDeclaredField("mnttabname");
        name.setAccessible(true);
        // Set after start, so the queries must read the file named in this field.
        name.set(s, tab.toString());

        // The comment, blank and one-field lines give no partition, while /b is kept with only two
        // fields.
        assertArrayEquals(new String[] {"/", "/export/home", "/b"}, s.getPartitionNames());
        assertEquals("ufs", s.getPartitionFormat("/export/home"));
        // A missing type reads as an empty string.
        assertEquals("", s.getPartitionFormat("/b"));
        // Writability follows the options: rw is writable, ro is not, and /b with no options is
        // not.
        assertTrue(s.isPartitionWritable("/"));
        assertFalse(s.isPartitionWritable("/export/home"));
        assertFalse(s.isPartitionWritable("/b"));
        // An unknown mount point throws 314 with the name in the message.
        ServiceException e = assertThrows(ServiceException.class, () -> s.getPartitionFormat("/opt"));
        assertEquals(314, e.getCode());
        assertTrue(e.getMessage().contains("/opt"));
        assertEquals(314, assertThrows(ServiceException.class, () -> s.isPartitionWritable("/opt")).getCode());
    }

    @Test
    void partitionTypeFromDeviceName() throws Exception
    {
        SolarisFileServiceImpl s = new SolarisFileServiceImpl();
        // The service is not started, so these results come from the name string alone.
        assertEquals(2, s.getPartitionType("/dev/fd"));
        // The padded name gives 2, so it is trimmed; /export/cd gives 1, so a cd ending alone is
        // not enough.
        assertEquals(2, s.getPartitionType(" /dev/dsk/cd "));
        assertEquals(2, s.getPartitionType("/dev/rmt"));
        assertEquals(1, s.getPartitionType("/dev/dsk/c0t0d0s0"));
        assertEquals(1, s.getPartitionType("/export/cd"));
        assertEquals(1, s.getPartitionType("/dev/"));
    }

    @Test
    void deleteDirectoryModes() throws Exception
    {
        SolarisFileServiceImpl s = TestServices.start(new SolarisFileServiceImpl(), tmp.toString());
        // neither flag: the files go, then the directory; a subdirectory stops it
        File d = dir(tmp, "a \"b\" $HOME `x`", "f");
        assertEquals(0, s.deleteDirectory(d.getPath(), false, false));
        assertFalse(d.exists());
        File full = dir(tmp, "full", "f");
        File nested = dir(tmp, "nested", "sub/x/");
        // nested holds only a subdirectory tree, so with neither flag the call fails with code 2.
        assertEquals(2, assertThrows(ServiceException.class, () -> s.deleteDirectory(nested.getPath(), false, false)).getCode());
        // Only-if-empty fails with code 2 on a folder holding f, and f is left in place.
        assertEquals(2, assertThrows(ServiceException.class, () -> s.deleteDirectory(full.getPath(), true, false)).getCode());
        assertTrue(new File(full, "f").exists());
        // only if empty
        d = dir(tmp, "empty");
        s.deleteDirectory(d.getPath(), true, false);
        assertFalse(d.exists());
        // everything below
        d = dir(tmp, "tree", "f", "sub/x");
        // With the third flag files and subdirectories both go.
        s.deleteDirectory(d.getPath(), false, true);
        assertFalse(d.exists());
        assertEquals(305, assertThrows(ServiceException.class, () -> s.deleteDirectory("/", false, true)).getCode());
        // A missing directory returns 0 rather than failing.
        assertEquals(0, s.deleteDirectory(tmp.resolve("none").toString(), false, true));
    }

    @Test
    void validateFileName() throws Exception
    {
        SolarisFileServiceImpl s = new SolarisFileServiceImpl();
        s.validateFileName("/opt/my app/file-1.txt");
        // An empty name passes too.
        s.validateFileName("");
        // A colon makes validateFileName throw code 315.
        assertEquals(315, assertThrows(ServiceException.class, () -> s.validateFileName("a:b")).getCode());
    }

    /** Sets the file's mode if one is given; returns its mode. */
    private static int mode(String file, Integer set)
    {
        try
        {
            if (set != null)
                Files.setAttribute(Path.of(file), "unix:mode", set);
            // unix:mode includes the file type bits, so & 0777 keeps just the permissions, e.g.
            // 0100644 & 0777 = 0644.
            return (Integer)Files.getAttribute(Path.of(file), "unix:mode") & 0777;
        }
        catch (java.io.IOException e)
        {
            // Rethrown unchecked so that the overriding methods below can call this helper without
            // declaring IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    void cleanupMakesDeferredFilesReadable() throws Exception
    {
        Path f = Files.createFile(tmp.resolve("deferred"));
        // 0200 leaves only the owner's write bit, so cleanup has to add the read bits.
        mode(f.toString(), 0200);
        // java.nio stands in for the native mode calls; cleanup is the code under test
        SolarisFileServiceImpl s = new SolarisFileServiceImpl()
        {
            public FileAttributes getFileAttributes(String file)
            {
                return GenericUnixFileAttributes.getAttributeObject(file, mode(file, null));
            }

            public void setFileAttributes(String file, FileAttributes attributes)
            {
                mode(file, GenericUnixFileAttributes.getMode(attributes));
            }
        };
        s.addToDeferredList(f.toString());
        // A path that does not exist is added and then removed, so cleanup must work with the list
        // after a removal.
        s.addToDeferredList("not there");
        s.removeFromDeferredList("not there");
        s.cleanup();
        // cleanup turns 0200 into 0644, readable by all.
        assertEquals(0644, mode(f.toString(), null));
    }
}

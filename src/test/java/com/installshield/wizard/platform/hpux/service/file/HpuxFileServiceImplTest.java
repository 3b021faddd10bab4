/*
 * Tests HpuxFileServiceImpl's partition queries and deleteDirectory without its native library.
 * The first test starts the service, checks that the missing library is only logged, then replaces
 * the private mnttab field with a FileSysTable read from a written file. The second runs the
 * deleteDirectory modes on trees built by TestServices.dir.
 */
package com.installshield.wizard.platform.hpux.service.file;

import static com.installshield.wizard.service.TestServices.dir;
import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.TestServices;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HpuxFileServiceImplTest
{
    @TempDir
    Path tmp;

    @Test
    void partitionsComeFromTheMountTable() throws Exception
    {
        // Each line holds device, mount point, type, options and three numbers; /cdrom is mounted
        // twice.
        Path tab = Files.writeString(tmp.resolve("mnttab"),
            "/dev/vg00/lvol3 / vxfs ioerror=nodisable,log 0 1 1199\n"
            + "/dev/dsk/c1t2d0 /cdrom cdfs ro,cdcase 0 0 1199\n"
            + "/dev/vg00/lvol9 /cdrom vxfs rw 0 0 1200\n"
            + "/dev/dsk/c2t2d0 /SD_CDROM cdfs ro 0 0 1201\n");
        Vector events = new Vector();
        // The third argument collects the names of logged events.
        HpuxFileServiceImpl s = TestServices.start(new HpuxFileServiceImpl(), tmp.toString(), (o, event, m) -> events.add(event));
        assertTrue(events.contains("err"), "the missing native library is logged, the service starts");
        // Reflection swaps the table read at start for one read from the test file.
        var mnttab = HpuxFileServiceImpl.class.getDeclaredField("mnttab");
        mnttab.setAccessible(true);
        mnttab.set(s, new FileSysTable(tab.toString()));

        // Names come in table order and both /cdrom entries are kept.
        assertArrayEquals(new String[] {"/", "/cdrom", "/cdrom", "/SD_CDROM"}, s.getPartitionNames());
        assertEquals("vxfs", s.getPartitionFormat("/"));
        assertEquals("vxfs", s.getPartitionFormat("/cdrom")); // the later mount hides the earlier
        // /SD_CDROM, a cdfs mount, is type 2; / on vxfs is type 1.
        assertEquals(2, s.getPartitionType("/SD_CDROM"));
        assertEquals(1, s.getPartitionType("/"));
        // A mount point not in the table throws 314.
        assertEquals(314, assertThrows(ServiceException.class, () -> s.getPartitionType("/opt")).getCode());
    }

    @Test
    void deleteDirectoryModes() throws Exception
    {
        HpuxFileServiceImpl s = TestServices.start(new HpuxFileServiceImpl(), tmp.toString());
        // neither flag: the files, then the directory
        File d = dir(tmp, "it's $HOME", "f", "g");
        s.deleteDirectory(d.getPath(), false, false);
        assertFalse(d.exists());
        File withSub = dir(tmp, "withsub", "f", "sub/");
        // With neither flag a subdirectory makes the call fail with code 2.
        assertEquals(2, assertThrows(ServiceException.class, () -> s.deleteDirectory(withSub.getPath(), false, false)).getCode());
        // only if empty
        assertEquals(2, assertThrows(ServiceException.class, () -> s.deleteDirectory(withSub.getPath(), true, false)).getCode());
        File empty = dir(tmp, "empty");
        s.deleteDirectory(empty.getPath(), true, false);
        assertFalse(empty.exists());
        // everything
        s.deleteDirectory(withSub.getPath(), false, true);
        assertFalse(withSub.exists());
        // The root directory is refused with code 305.
        assertEquals(305, assertThrows(ServiceException.class, () -> s.deleteDirectory("/", false, true)).getCode());
    }
}

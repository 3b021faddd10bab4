package com.installshield.wizard.platform.hpux.service.file;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.AbstractWizardServices;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServicesFactory;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HpuxFileServiceImplTest
{
    @TempDir
    Path tmp;

    private HpuxFileServiceImpl start(Vector events)
    {
        AbstractWizardServices ws = (AbstractWizardServices)WizardServicesFactory.createLocalWizardServices("t", tmp.toString(), null, null);
        ws.addLogListener((origin, event, msg) -> events.add(event));
        HpuxFileServiceImpl s = new HpuxFileServiceImpl();
        s.initialize(new Properties(), ws);
        return s;
    }

    @Test
    void partitionsComeFromTheMountTable() throws Exception
    {
        Path tab = Files.writeString(tmp.resolve("mnttab"),
            "/dev/vg00/lvol3 / vxfs ioerror=nodisable,log 0 1 1199\n"
            + "/dev/dsk/c1t2d0 /cdrom cdfs ro,cdcase 0 0 1199\n"
            + "/dev/vg00/lvol9 /cdrom vxfs rw 0 0 1200\n"
            + "/dev/dsk/c2t2d0 /SD_CDROM cdfs ro 0 0 1201\n");
        Vector events = new Vector();
        HpuxFileServiceImpl s = start(events);
        assertTrue(events.contains("err"), "the missing native library is logged, the service starts");
        var mnttab = HpuxFileServiceImpl.class.getDeclaredField("mnttab");
        mnttab.setAccessible(true);
        mnttab.set(s, new FileSysTable(tab.toString()));

        assertArrayEquals(new String[] {"/", "/cdrom", "/cdrom", "/SD_CDROM"}, s.getPartitionNames());
        assertEquals("vxfs", s.getPartitionFormat("/"));
        assertEquals("vxfs", s.getPartitionFormat("/cdrom")); // the later mount hides the earlier
        assertEquals(2, s.getPartitionType("/SD_CDROM"));
        assertEquals(1, s.getPartitionType("/"));
        assertEquals(314, assertThrows(ServiceException.class, () -> s.getPartitionType("/opt")).getCode());
        assertThrows(ServiceException.class, () -> new FileSysTable(tmp.resolve("none").toString()));
    }

    private File dir(String name, String... entries) throws Exception
    {
        File d = tmp.resolve(name).toFile();
        d.mkdir();
        for (String entry : entries)
        {
            File f = new File(d, entry);
            if (entry.startsWith("sub"))
                f.mkdirs();
            else
                f.createNewFile();
        }
        return d;
    }

    @Test
    void deleteDirectoryModes() throws Exception
    {
        HpuxFileServiceImpl s = start(new Vector());
        // neither flag: the files, then the directory
        File d = dir("it's $HOME", "f", "g");
        s.deleteDirectory(d.getPath(), false, false);
        assertFalse(d.exists());
        File withSub = dir("withsub", "f", "sub");
        assertEquals(2, assertThrows(ServiceException.class, () -> s.deleteDirectory(withSub.getPath(), false, false)).getCode());
        // only if empty
        assertEquals(2, assertThrows(ServiceException.class, () -> s.deleteDirectory(withSub.getPath(), true, false)).getCode());
        File empty = dir("empty");
        s.deleteDirectory(empty.getPath(), true, false);
        assertFalse(empty.exists());
        // everything
        s.deleteDirectory(withSub.getPath(), false, true);
        assertFalse(withSub.exists());
        // both flags: empty directories deepest first
        File both = dir("both", "sub1/sub2");
        s.deleteDirectory(both.getPath(), true, true);
        assertFalse(both.exists());
        assertEquals(305, assertThrows(ServiceException.class, () -> s.deleteDirectory("/", false, true)).getCode());
    }
}

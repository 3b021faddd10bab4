/*
 * Tests how MacOSXFileServiceImpl treats .DS_Store files. They are left out of directory listings
 * but counted in directory size, and they do not keep a folder from counting as empty.
 * deleteDirectory removes them in each mode tried. The service starts without its native library
 * and prints a message saying so.
 */
package com.installshield.wizard.platform.macosx.service.file;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.TestServices;
import com.installshield.wizard.service.file.FileService;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MacOSXFileServiceImplTest
{
    @TempDir
    Path tmp;

    @Test
    void dsStoreIsHiddenDeletedAndCounted() throws Exception
    {
        MacOSXFileServiceImpl s = new MacOSXFileServiceImpl();
        // stdout captures what start prints, here the message about the native library.
        String out = TestServices.stdout(() -> TestServices.start(s, tmp.toString()));
        assertTrue(out.contains("fileService cannot load its native library libmacosxppk.jnilib"), out);
        Path d = Files.createDirectory(tmp.resolve("folder"));
        Files.write(d.resolve(".DS_Store"), new byte[100]);
        Files.write(d.resolve("a.txt"), new byte[10]);
        Files.createDirectory(d.resolve("sub"));
        Files.write(d.resolve("sub/.DS_Store"), new byte[5]);

        // Listing files and directories leaves .DS_Store out.
        String[] listed = s.getDirectoryList(d.toString(), FileService.FILES | FileService.DIRECTORIES);
        java.util.Arrays.sort(listed);
        assertArrayEquals(new String[] {"a.txt", "sub"}, listed);
        // Size adds every byte below the folder: 100 + 10 + 5 = 115, so the hidden files count.
        assertEquals(115, s.getDirectorySize(d.toString()));

        // only if empty: a folder holding nothing but .DS_Store counts as empty
        assertEquals(0, s.deleteDirectory(d.resolve("sub").toString(), true, false));
        assertFalse(Files.exists(d.resolve("sub")));
        Path nested = Files.createDirectories(d.resolve("x/y"));
        Files.write(nested.resolve(".DS_Store"), new byte[1]);
        Files.write(d.resolve("x/.DS_Store"), new byte[1]);
        // With both flags a tree whose only files are .DS_Store files is removed.
        s.deleteDirectory(d.resolve("x").toString(), true, true);
        assertFalse(Files.exists(d.resolve("x")));
        s.deleteDirectory(d.toString(), false, true);
        assertFalse(Files.exists(d));
    }

    @Test
    void deleteDirectoryWithNeitherFlagDeletesDsStoreToo() throws Exception
    {
        MacOSXFileServiceImpl s = TestServices.start(new MacOSXFileServiceImpl(), tmp.toString());
        Path d = Files.createDirectory(tmp.resolve("folder"));
        Files.write(d.resolve(".DS_Store"), new byte[1]);
        Files.write(d.resolve("a.txt"), new byte[1]);
        // With neither flag .DS_Store goes along with a.txt, leaving the folder empty to delete,
        // and 0 is returned.
        assertEquals(0, s.deleteDirectory(d.toString(), false, false));
        assertFalse(Files.exists(d));
    }
}

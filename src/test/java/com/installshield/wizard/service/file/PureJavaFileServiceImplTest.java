package com.installshield.wizard.service.file;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PureJavaFileServiceImplTest
{
    @TempDir
    File tmp;

    /** Like a platform service: a data file of its own, hidden from listings, removed with the directory. */
    private final PureJavaFileServiceImpl fs = new PureJavaFileServiceImpl()
    {
        protected boolean deleteDirectoryImpl(String dir) throws ServiceException
        {
            new File(dir, ".data").delete();
            return super.deleteDirectoryImpl(dir);
        }

        protected boolean acceptDirectoryListEntry(String dir, String name, int type) throws ServiceException
        {
            return !name.equals(".data") && super.acceptDirectoryListEntry(dir, name, type);
        }

        protected String getTempDirectory()
        {
            return "/platform/tmp";
        }
    };

    private File file(String path, int size) throws Exception
    {
        File f = new File(tmp, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private int code(String dir, boolean ifEmpty, boolean includeSubDirs)
    {
        return assertThrows(ServiceException.class, () -> fs.deleteDirectory(dir, ifEmpty, includeSubDirs)).getCode();
    }

    @Test
    void deleteDirectoryModesGoThroughTheHook() throws Exception
    {
        File f = file("d/f", 1), e = file("d/e/.data", 1).getParentFile(), g = file("d/s/g", 1);
        String d = f.getParent();

        assertEquals(2, code(d, true, false));
        assertTrue(f.exists() && e.exists());
        assertEquals(2, code(d, true, true));
        assertTrue(!e.exists() && f.exists() && g.exists());
        assertEquals(2, code(d, false, false));
        assertTrue(!f.exists() && g.exists());
        File keep = file("outside/keep", 1);
        Files.createSymbolicLink(new File(g.getParentFile(), "link").toPath(), keep.getParentFile().toPath());
        assertEquals(0, fs.deleteDirectory(d, false, true));
        assertTrue(!new File(d).exists() && keep.exists());

        assertEquals(0, fs.deleteDirectory(d));
        File empty = new File(tmp, "empty");
        empty.mkdir();
        assertEquals(0, fs.deleteDirectory(empty.getPath(), true, false));
        assertFalse(empty.exists());
        assertEquals(305, assertThrows(ServiceException.class,
            () -> fs.deleteDirectory(File.listRoots()[0].getPath())).getCode());
        String up = tmp.getPath() + "/..".repeat(tmp.toPath().getNameCount());
        assertEquals(305, assertThrows(ServiceException.class, () -> fs.deleteDirectory(up)).getCode());
    }

    @Test
    void listingAndSizeFollowTheFilter() throws Exception
    {
        file("a", 3);
        file(".data", 5);
        file("sub/b", 7);
        file("sub/.data", 11);
        String dir = tmp.getPath();

        assertArrayEquals(new String[] { "a" }, fs.getDirectoryList(dir, FileService.FILES));
        assertArrayEquals(new String[] { "sub" }, fs.getDirectoryList(dir, FileService.DIRECTORIES));
        String[] all = fs.getDirectoryList(dir, FileService.FILES | FileService.DIRECTORIES);
        Arrays.sort(all);
        assertArrayEquals(new String[] { "a", "sub" }, all);
        assertEquals(26, fs.getDirectorySize(dir));

        // a link back up is not entered; a file copied or moved onto itself is kept
        Files.createSymbolicLink(new File(tmp, "sub/self").toPath(), new File(".").toPath());
        String a = new File(tmp, "a").getPath();
        assertEquals(0, fs.copyFile(a, a, true));
        assertEquals(0, fs.moveFile(a, tmp + "/sub/../a", true));
        assertEquals(26, fs.getDirectorySize(dir));
    }

    @Test
    void namedDirectoriesComeFromTheHooks() throws Exception
    {
        assertEquals("/platform/tmp", fs.getNamedDirectory(FileService.TEMP_DIR));
        assertEquals("/platform/tmp", fs.getNamedDirectory(FileService.LOG_DIR));
        assertEquals(System.getProperty("user.home"), fs.getNamedDirectory(FileService.HOME_DIR));
        assertEquals(305, assertThrows(ServiceException.class,
            () -> fs.getNamedDirectory(FileService.LIBRARY_DIR)).getCode());
        assertEquals(314, assertThrows(ServiceException.class, () -> fs.getNamedDirectory("nope")).getCode());
    }
}

/*
 * Checks PureJavaFileServiceImpl's directory deletion modes, its listing filters, its size sum,
 * and copying or moving a file onto itself. The trees are built in a temporary directory with
 * TestServices.dir, where each file holds its own entry name.
 */
package com.installshield.wizard.service.file;

import static com.installshield.wizard.service.TestServices.dir;
import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PureJavaFileServiceImplTest
{
    @TempDir
    Path tmp;

    private final PureJavaFileServiceImpl fs = new PureJavaFileServiceImpl();

    /**
     * Runs a deletion that is expected to fail and returns its error code; parts may already be
     * deleted when the failure is reported.
     */
    private int code(String dir, boolean ifEmpty, boolean includeSubDirs)
    {
        return assertThrows(ServiceException.class, () -> fs.deleteDirectory(dir, ifEmpty, includeSubDirs)).getCode();
    }

    @Test
    void deleteDirectoryModes() throws Exception
    {
        // The tree holds file f, empty directory e, and file g in subdirectory s.
        File d = dir(tmp, "d", "f", "e/", "s/g"), f = new File(d, "f"), e = new File(d, "e"), g = new File(d, "s/g");
        String dp = d.getPath();

        // With ifEmpty set and subdirectories excluded, nothing can go, so it fails with 2 and
        // removes nothing.
        assertEquals(2, code(dp, true, false));
        assertTrue(f.exists() && e.exists());
        // With subdirectories included, only the empty e goes, and f and s/g keep the call failing
        // with 2.
        assertEquals(2, code(dp, true, true));
        assertTrue(!e.exists() && f.exists() && g.exists());
        // Without ifEmpty but with subdirectories excluded, the top-level file f goes while s/g
        // stays, again with code 2.
        assertEquals(2, code(dp, false, false));
        assertTrue(!f.exists() && g.exists());
        File outside = dir(tmp, "outside", "keep");
        Files.createSymbolicLink(new File(d, "s/link").toPath(), outside.toPath());
        // Full deletion removes the link itself but not the directory it points to.
        assertEquals(0, fs.deleteDirectory(dp, false, true));
        assertTrue(!d.exists() && new File(outside, "keep").exists());

        // Deleting a directory that no longer exists succeeds with 0.
        assertEquals(0, fs.deleteDirectory(dp));
        File empty = dir(tmp, "empty");
        assertEquals(0, fs.deleteDirectory(empty.getPath(), true, false));
        assertFalse(empty.exists());
        // A file system root is refused with 305.
        assertEquals(305, assertThrows(ServiceException.class,
            () -> fs.deleteDirectory(File.listRoots()[0].getPath())).getCode());
    }

    @Test
    void listingAndSize() throws Exception
    {
        // each file holds its entry name: 1 + 6 bytes
        String d = dir(tmp, "d", "a", "sub/bb").getPath();

        assertArrayEquals(new String[] { "a" }, fs.getDirectoryList(d, FileService.FILES));
        assertArrayEquals(new String[] { "sub" }, fs.getDirectoryList(d, FileService.DIRECTORIES));
        // The two filters combine with '|'; the listing order is not fixed, hence the sort.
        String[] all = fs.getDirectoryList(d, FileService.FILES | FileService.DIRECTORIES);
        Arrays.sort(all);
        assertArrayEquals(new String[] { "a", "sub" }, all);
        assertEquals(7, fs.getDirectorySize(d));

        // a link back up is not entered; a file copied or moved onto itself is kept
        Files.createSymbolicLink(Path.of(d, "sub/self"), Path.of("."));
        String a = d + "/a";
        assertEquals(0, fs.copyFile(a, a, true));
        // sub/../a names the same file through '..'.
        assertEquals(0, fs.moveFile(a, d + "/sub/../a", true));
        // The link target '.' resolves against sub, so it points at sub itself. The size is still
        // 7 bytes because a survived both calls and the link added nothing.
        assertEquals(7, fs.getDirectorySize(d));
    }
}

/*
 * Checks loading a wizard home from a directory and from a zip archive, how open archives are
 * cached and released, and the error codes of a broken home. copyHome and zip build homes from
 * examples/wizard-home, so the tests expect to run from the project root. causeCode unwraps the
 * ServiceException that loadWizardServices wraps around the real failure, and read opens an entry
 * through ServiceManagerLoader.getResource.
 */
package com.installshield.wizard.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceManagerLoaderTest
{
    @TempDir
    Path tmp;

    /** Copies the example wizard home to dir. */
    static Path copyHome(Path dir) throws Exception
    {
        Path src = Path.of("examples/wizard-home");
        // Files.walk starts with src itself, which relativizes to an empty path, so dir is created
        // first. It lists each directory before its contents, so every parent exists before its
        // files are copied.
        try (Stream<Path> files = Files.walk(src))
        {
            for (Path f : (Iterable<Path>) files::iterator)
            {
                Files.copy(f, dir.resolve(src.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    static void zip(Path zip, String entry, byte[] data) throws Exception
    {
        // The archive carries services.inf and example/services.xml from the example home plus one
        // extra entry.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
        {
            Path home = Path.of("examples/wizard-home");
            for (String name : new String[] {"services.inf", "example/services.xml"})
            {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(home.resolve(name)));
            }
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
        }
    }

    static int causeCode(String home)
    {
        ServiceException e = assertThrows(ServiceException.class, () -> LocalWizardServicesManager.loadWizardServices(home));
        // The code under test is on the cause; the outer exception only wraps it.
        return ((ServiceException) e.getCause()).getCode();
    }

    static String read(String home, String entry) throws Exception
    {
        try (InputStream in = ServiceManagerLoader.getResource(entry, home).openStream())
        {
            // Decoded with the platform charset, which is enough for the plain ASCII test data.
            return new String(in.readAllBytes());
        }
    }

    @Test
    void homeLoadsFromDirectoryAndArchiveAndArchivesAreReleased() throws Exception
    {
        String dir = copyHome(tmp.resolve("home")).toString();
        AbstractWizardServices services = (AbstractWizardServices) LocalWizardServicesManager.loadWizardServices(dir);
        assertEquals("example", services.getId());
        assertEquals(6, services.getServicesDefinition().getImplementors("fileService").length);

        Path zip = tmp.resolve("home.jar");
        zip(zip, "data.txt", "old".getBytes());
        services = (AbstractWizardServices) LocalWizardServicesManager.loadWizardServices(zip.toString());
        assertEquals(4, services.getServicesDefinition().getImplementors("systemUtilService").length);
        assertEquals("old", read(zip.toString(), "data.txt"));

        // the open archive keeps serving the old file until it is closed
        Path next = tmp.resolve("next.jar");
        zip(next, "data.txt", "new".getBytes());
        // Replacing the file on disk does not affect the archive already opened for the earlier
        // read.
        Files.move(next, zip, StandardCopyOption.REPLACE_EXISTING);
        assertEquals("old", read(zip.toString(), "data.txt"));
        // Closing the cached archive makes the next read reopen the file and see the new content.
        services.closeResourceArchive(zip.toString());
        assertEquals("new", read(zip.toString(), "data.txt"));

        zip(next, "data.txt", "newer".getBytes());
        Files.move(next, zip, StandardCopyOption.REPLACE_EXISTING);
        // shutdown also closes open archives, so the third version is read afterwards.
        services.shutdown();
        assertEquals("newer", read(zip.toString(), "data.txt"));
        services.shutdown(); // leaves no archive open
    }

    @Test
    void loadErrors() throws Exception
    {
        Path home = copyHome(tmp.resolve("home"));
        Files.writeString(home.resolve("example/services.xml"), " ", java.nio.file.StandardOpenOption.APPEND);
        // Appending a single space to services.xml is enough to make loading fail with 103.
        assertEquals(103, causeCode(home.toString()));

        String inf = Files.readString(home.resolve("services.inf"));
        // The services.xml change is still in place, so getting 320 here shows the services.inf
        // problem is reported before the services.xml one.
        Files.writeString(home.resolve("services.inf"), inf.replace("resId=", "#resId="));
        assertEquals(320, causeCode(home.toString()));

        Files.delete(home.resolve("services.inf"));
        // Without services.inf the failure is 102, again ahead of the other two problems.
        assertEquals(102, causeCode(home.toString()));

        ServiceException e = assertThrows(ServiceException.class,
                () -> LocalWizardServicesManager.loadWizardServices(tmp.resolve("missing").toString()));
        // A missing home is reported on the outer exception itself, not through a cause.
        assertTrue(e.getMessage().contains("Wizard home does not exist"), e.getMessage());
    }
}

/*
 * Exercises SolarisSecurityServiceImpl against the live account files, so each test runs only as
 * root on a host with an executable /usr/sbin/useradd and is skipped otherwise. Before each test
 * the passwd, shadow, group, gshadow, subuid and subgid files are snapshotted with the suffixes
 * none, '-' and '.backup'. Afterwards each one is written back, or deleted if it did not exist.
 * Every test works on one process-specific account name and reads results straight from /etc
 * through a small line lookup.
 */
package com.installshield.wizard.platform.solaris;

import static com.installshield.wizard.service.TestServices.withProperty;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.GroupSpecification;
import com.installshield.wizard.service.security.UserSpecification;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.codec.digest.UnixCrypt;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the real user and group commands as root: every account file they touch is saved first
 * and put back after.
 */
class SolarisSecurityServiceImplTest
{
    /**
     * The pid is cut to at most five digits, so the name stays at most nine characters; pid
     * 1234567 gives istf34567.
     */
    private static final String NAME = "istf" + ProcessHandle.current().pid() % 100000;
    /**
     * Maps each watched path to its bytes, or to null when the file was absent, so restore can
     * tell a rewrite from a delete.
     */
    private final Map<Path, byte[]> saved = new HashMap<>();
    private final SolarisSecurityServiceImpl s = new SolarisSecurityServiceImpl();

    @BeforeEach
    void save() throws Exception
    {
        // If either condition fails, JUnit aborts the test as skipped before anything is saved.
        assumeTrue("root".equals(System.getProperty("user.name")) && new File("/usr/sbin/useradd").canExecute());
        // Six names times three suffixes give 18 watched paths.
        for (String f : new String[] {"passwd", "shadow", "group", "gshadow", "subuid", "subgid"})
            for (String suffix : new String[] {"", "-", ".backup"})
            {
                Path p = Path.of("/etc", f + suffix);
                // Recording null for a missing file matters: a test may create one, such as the
                // shadow.backup directory below, and restore must remove it.
                saved.put(p, Files.exists(p) ? Files.readAllBytes(p) : null);
            }
    }

    @AfterEach
    void restore() throws Exception
    {
        // A path recorded as null is deleted, which also removes the empty directory made in
        // backupThatCannotBeWrittenFailsTheCall.
        for (Map.Entry<Path, byte[]> e : saved.entrySet())
            if (e.getValue() == null)
                Files.deleteIfExists(e.getKey());
            else
                Files.write(e.getKey(), e.getValue());
        // The mail spool named after the account is not among the saved files, so it is removed
        // separately.
        Files.deleteIfExists(Path.of("/var/mail", NAME));
    }

    private static String entry(String file, String name) throws Exception
    {
        // Matching the name plus ':' keeps a shorter name from matching a longer one, so istf12
        // does not match istf123; null means no such line.
        return Files.readAllLines(Path.of(file)).stream().filter(l -> l.startsWith(name + ":")).findFirst().orElse(null);
    }

    @Test
    void createUserWithPasswordThenDelete() throws Exception
    {
        UserSpecification u = new UserSpecification();
        u.setUserName(NAME);
        u.setPassword("pa$$w0rd");
        s.createUser(u);
        // The second colon-separated field of the shadow line is the stored hash.
        String hash = entry("/etc/shadow", NAME).split(":")[1];
        // Crypt with the stored hash as salt reproduces it only for the right password, so this
        // pair of checks shows the password was hashed rather than stored as given.
        assertEquals(hash, UnixCrypt.crypt("pa$$w0rd", hash));
        assertNotEquals(hash, UnixCrypt.crypt("password", hash));
        // A successful create leaves no shadow.backup behind.
        assertFalse(Files.exists(Path.of("/etc/shadow.backup")));

        s.deleteUser(NAME);
        assertNull(entry("/etc/passwd", NAME));
        // A second delete of the now missing user is reported as code 2.
        assertEquals(2, assertThrows(ServiceException.class, () -> s.deleteUser(NAME)).getCode());
    }

    @Test
    void backupThatCannotBeWrittenFailsTheCall() throws Exception
    {
        // A directory in the backup's place makes writing the backup fail.
        Files.createDirectory(Path.of("/etc/shadow.backup"));
        UserSpecification u = new UserSpecification();
        u.setUserName(NAME);
        u.setPassword("pa$$w0rd");
        assertThrows(ServiceException.class, () -> s.createUser(u));
        // The account exists despite the failure; otherwise this delete would throw code 2. It is
        // removed here before restore runs.
        s.deleteUser(NAME);
    }

    @Test
    void emptyPasswordFieldIsFilledInPlace() throws Exception
    {
        Method m = SolarisSecurityServiceImpl.class.getDeclaredMethod("updateUserPassword", String.class, String.class);
        m.setAccessible(true);
        // Only the empty second field changes; the ageing fields 19000:0:99999:7 and the trailing
        // empty fields are kept.
        assertEquals("u:HASH:19000:0:99999:7:::", m.invoke(s, "u::19000:0:99999:7:::", "HASH"));
    }

    @Test
    void createAndDeleteGroup() throws Exception
    {
        GroupSpecification g = new GroupSpecification();
        g.setGroupName(NAME);
        s.createGroup(g);
        assertNotNull(entry("/etc/group", NAME));
        s.createGroup(g); // exists already: groupadd exits 9
        s.deleteGroup(NAME);
        assertNull(entry("/etc/group", NAME));
        s.deleteGroup(NAME); // missing: groupdel exits 6
        g.setGroupName("bad:name");
        // Unlike those two exit statuses, this failure surfaces as code 2, and its message is
        // expected to include 3.
        ServiceException e = assertThrows(ServiceException.class, () -> s.createGroup(g));
        assertEquals(2, e.getCode());
        assertTrue(e.getMessage().contains("3"), e.getMessage());
    }

    @Test
    void adminAndWriteChecks(@TempDir Path tmp) throws Exception
    {
        // True here because the assumption above ensures the test runs as root.
        assertTrue(s.isCurrentUserAdmin());
        // Changing only the user.name property flips the answer, so the check reads that property.
        assertFalse(withProperty("user.name", "nobody", s::isCurrentUserAdmin));
        assertTrue(s.canCurrentUserWrite(Files.createFile(tmp.resolve("f")).toString()));
        // A path whose parent directory does not exist is not writable.
        assertFalse(s.canCurrentUserWrite(tmp.resolve("no/f").toString()));
    }
}

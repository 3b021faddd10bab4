/*
 * Calls the GenericUnixCommands helpers directly and checks their effects with shell tools. One
 * test covers symbolic links, mount points and finding executables, using names with spaces,
 * quotes and dollar signs. The other creates groups and a user, reads them back through getent and
 * id, and deletes them; it runs only as root.
 */
package com.installshield.wizard.platform.common.util;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.util.CommandResult;
import com.installshield.util.CommandUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.GroupSpecification;
import com.installshield.wizard.service.security.UserSpecification;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericUnixCommandsTest {
    @TempDir
    Path tmp;

    /**
     * Gives null rather than output when the command fails, which lets later checks assert that an
     * entry is gone.
     */
    private static String sh(String cmd) throws Exception {
        CommandResult r = CommandUtils.executeCommand("/bin/sh", new String[] { "-c", cmd });
        return r.getExitCode() == 0 ? r.getStdout().trim() : null;
    }

    private static GroupSpecification group(String name, UserSpecification[] users) {
        GroupSpecification g = new GroupSpecification();
        g.setGroupName(name);
        g.setUsers(users);
        return g;
    }

    @Test
    void linksMountPointsAndExecutables() throws Exception {
        Path target = Files.writeString(tmp.resolve("it's a $target"), "x");
        Path other = Files.writeString(tmp.resolve("other"), "y");
        String link = tmp.resolve("the $link").toString();
        GenericUnixCommands.createSymbolicLink(target.toString(), link, false);
        assertEquals(target, Files.readSymbolicLink(Path.of(link)));
        // an existing link is replaced only with force
        assertEquals(315, assertThrows(ServiceException.class,
            () -> GenericUnixCommands.createSymbolicLink(other.toString(), link, false)).getCode());
        GenericUnixCommands.createSymbolicLink(other.toString(), link, true);
        assertEquals(other, Files.readSymbolicLink(Path.of(link)));
        GenericUnixCommands.removeSymbolicLink(link);
        // NOFOLLOW_LINKS checks the link itself, since the target it pointed to still exists.
        assertFalse(Files.exists(Path.of(link), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.exists(other));

        // The mount listing is expected to contain the root filesystem written in the form " on /
        // ".
        assertTrue(GenericUnixCommands.getMountPoints().contains(" on / "));
        String sh = GenericUnixCommands.locateExecutable("sh");
        assertTrue(sh.endsWith("/sh") && new File(sh).canExecute(), sh);
        assertThrows(ServiceException.class, () -> GenericUnixCommands.locateExecutable("no-such-program-here"));
    }

    @Test
    void usersAndGroupsAsRoot() throws Exception {
        Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "needs root");
        // Adding the process id gives names that do not collide with real accounts or with other
        // runs.
        String id = "gu" + ProcessHandle.current().pid();
        String user = id + "u", primary = id + "p", extra = id + "e", later = id + "l";
        Path home = tmp.resolve("home of " + user);
        // The expiry is 30 days ahead, at 86400000 ms per day.
        long expires = System.currentTimeMillis() + 30L * 86400000L;
        try {
            // Both groups are created first because the user refers to them.
            GenericUnixCommands.createGroup(group(primary, null));
            GenericUnixCommands.createGroup(group(extra, null));
            UserSpecification u = new UserSpecification();
            u.setUserName(user);
            u.setUserFullName("Test User");
            u.setHomeDirectory(home.toString());
            u.setAccountExpirationDate(expires);
            u.setGroups(new GroupSpecification[] { group(extra, null) });
            u.setPrimaryGroup(primary);
            GenericUnixCommands.createUser(u);

            // In a passwd entry, field 3 is the numeric primary group id, field 4 the full name
            // and field 5 the home directory.
            String[] pw = sh("getent passwd " + user).split(":");
            assertEquals("Test User", pw[4]);
            assertEquals(home.toString(), pw[5]);
            assertTrue(Files.isDirectory(home));
            assertEquals(sh("getent group " + primary).split(":")[2], pw[3]);
            // The primary group comes first, then the extra one.
            assertEquals(primary + " " + extra, sh("id -nG " + user));
            long day = LocalDate.ofInstant(Instant.ofEpochMilli(expires), ZoneId.systemDefault()).toEpochDay();
            // Field 7 of a shadow entry is the expiry in days since 1970, so the millisecond value
            // is converted to a local date first.
            assertEquals(String.valueOf(day), sh("getent shadow " + user).split(":")[7]);

            // a new group with users gets them as members, who keep their other groups
            GenericUnixCommands.createGroup(group(later, new UserSpecification[] { u }));
            // Adding the user to the new group keeps the user's earlier groups.
            assertEquals(primary + " " + extra + " " + later, sh("id -nG " + user));

            // Deleting the user also removes the home directory.
            GenericUnixCommands.deleteUser(user);
            assertNull(sh("getent passwd " + user));
            assertFalse(Files.exists(home));
            GenericUnixCommands.deleteGroup(later);
            GenericUnixCommands.deleteGroup(extra);
            GenericUnixCommands.deleteGroup(primary);
            assertNull(sh("getent group " + primary));
            // Deleting a group that is already gone fails with code 315.
            assertEquals(315, assertThrows(ServiceException.class,
                () -> GenericUnixCommands.deleteGroup(primary)).getCode());
        }
        finally {
            // Cleanup ignores failures, because sh returns null and does not throw, so whatever is
            // left after a failed check is still removed.
            sh("userdel -r " + user + "; for g in " + later + " " + extra + " " + primary + "; do groupdel $g; done");
        }
    }
}

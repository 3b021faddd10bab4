/*
 * Loads a profile into a BourneShellManager, changes variables, writes the section back, and then
 * sources the file with sh to see what a shell really gets. The tests check that the section
 * round-trips, that backups are made, and how un-append and un-prepend treat entries on each side
 * of the `echo $P` reference.
 */
package com.installshield.wizard.platform.common.environment;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.util.CommandUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellManagersTest {
    @TempDir
    Path tmp;

    /**
     * The manager reads the file only in initialize, so that call must come before any variable
     * calls.
     */
    private BourneShellManager load(Path file) throws Exception {
        BourneShellManager m = new BourneShellManager(file.toString());
        m.initialize();
        return m;
    }

    /**
     * Runs sh with Q unset and P either unset or set, and has it source the profile, which is
     * passed as $0 after the script. The output joins P and Q with a bar, so a deleted Q shows as
     * an empty right side.
     */
    private String echoP(Path profile, String p) throws Exception {
        return CommandUtils.executeCommand("/usr/bin/env", new String[] { "--unset=Q", p == null ? "--unset=P" : "P=" + p,
            "/bin/sh", "-c", ". \"$0\"; echo \"$P|$Q\"", profile.toString() }).getStdout().trim();
    }

    @Test
    void sectionIsWrittenReadBackAndBackedUp() throws Exception {
        // The non-ASCII comment checks that the file's existing text keeps its characters through
        // a rewrite.
        Path profile = Files.writeString(tmp.resolve("profile"), "# mïne\n");
        Files.writeString(tmp.resolve("profile~3~"), "older");
        BourneShellManager m = load(profile);
        m.appendVariable("P", "/x", ":");
        m.setVariable("Q", "a=b");
        m.appendVariable("R", "/r", ":");
        m.unAppendVariable("R", "/r", ":");  // only its echo reference is left: not written
        m.makeUpdatePersistent();
        // the highest backup level is reused
        assertEquals("# mïne\n", Files.readString(tmp.resolve("profile~3~")));
        // The appended entry follows the inherited value, giving /base:/x.
        assertEquals("/base:/x|a=b", echoP(profile, "/base"));
        // With P unset there is no leading colon, just /x.
        assertEquals("/x|a=b", echoP(profile, null));
        assertFalse(Files.readString(profile).contains("R="));

        Files.writeString(profile, Files.readString(profile) + "# after\n");
        m = load(profile);
        // On reload the stored form comes back, with the echo reference kept literally.
        assertEquals("`echo $P`:/x", m.getVariable("P"));
        assertEquals("a=b", m.getVariable("Q"));
        m.prependVariable("P", "/p", ":");
        m.deleteVariable("Q");
        m.makeUpdatePersistent();
        String text = Files.readString(profile);
        // The rewritten section stays where it was, between the original first line and the line
        // added after it.
        assertTrue(text.startsWith("# mïne\n# Begin ") && text.endsWith("Section\n# after\n"), text);
        assertEquals("/p:/base:/x|", echoP(profile, "/base"));
        // Only one Begin marker, so the section is replaced rather than written a second time.
        assertEquals(1, text.split("Begin").length - 1);
    }

    @Test
    void unAppendAndUnPrependStayOnTheirSideOfTheEchoReference() throws Exception {
        BourneShellManager m = load(Files.writeString(tmp.resolve("empty"), ""));
        // Entries left of the echo reference are prepended ones and entries right of it are
        // appended ones.
        m.setVariable("P", "/a:`echo $P`:/a");
        m.unAppendVariable("P", "/a", ":");
        assertEquals("/a:`echo $P`", m.getVariable("P"));
        // A second call finds no /a after the reference and leaves the /a before it alone.
        m.unAppendVariable("P", "/a", ":");
        assertEquals("/a:`echo $P`", m.getVariable("P"));
        m.unPrependVariable("P", "/a", ":");
        assertEquals("`echo $P`", m.getVariable("P"));

        // only a whole entry is removed, not the start or end of another one
        m.setVariable("P", "/b/x:/c:/x:`echo $P`:/x/bin:/x");
        m.unAppendVariable("P", "/x", ":");
        m.unPrependVariable("P", "/x", ":");
        // From /b/x:/c:/x:`echo $P`:/x/bin:/x, each side loses only its exact /x entry, while /b/x
        // and /x/bin stay.
        assertEquals("/b/x:/c:`echo $P`:/x/bin", m.getVariable("P"));

        // without the echo reference nothing is removed
        m.setVariable("L", "/a:/b");
        m.unPrependVariable("L", "/a", ":");
        m.unAppendVariable("L", "/b", ":");
        assertEquals("/a:/b", m.getVariable("L"));
    }
}

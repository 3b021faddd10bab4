/*
 * Checks how LocalWizardServicesManager resolves wizard homes. Its own home returns the parent
 * services, and another name is looked up beside the own home. Results are cached, so paths that
 * normalize to the same directory share one instance until setWizardServices clears the entry.
 */
package com.installshield.wizard.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalWizardServicesManagerTest
{
    @TempDir
    Path tmp;

    @Test
    void siblingHomesAreResolvedAndCached() throws Exception
    {
        Path own = Files.createDirectory(tmp.resolve("main"));
        Path sibling = ServiceManagerLoaderTest.copyHome(tmp.resolve("other"));
        WizardServicesImpl parent = WizardServicesFactory.createLocalWizardServices("main", own.toString(), null, null);
        LocalWizardServicesManager manager = new LocalWizardServicesManager(own.toString(), parent);

        assertSame(parent, manager.getWizardServices(own.toString()));

        WizardServices other = manager.getWizardServices("other");
        // The home is reported as the real path, so the check still holds when the temporary
        // directory is reached through a symbolic link.
        assertEquals(sibling.toRealPath().toString(), ((LocalWizardServices) other).getHome());
        assertSame(other, manager.getWizardServices("other"));
        // '.', '..' and a trailing slash are normalized before the cache lookup, so this returns
        // the same instance.
        assertSame(other, manager.getWizardServices("./main/../other/"));

        // Setting null for the sibling drops the cached instance, so the next lookup loads a new
        // one.
        manager.setWizardServices(sibling.toString(), null);
        assertNotSame(other, manager.getWizardServices("other"));
        manager.shutdown();
    }
}

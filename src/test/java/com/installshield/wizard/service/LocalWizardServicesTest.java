/*
 * Checks how local wizard services pick an implementor for a service: each candidate class is
 * loaded by name and asked for its compatibility, missing classes are skipped, and the highest
 * score wins. The winner is created once, initialized once, kept for later calls and cleaned up at
 * shutdown. A service whose only candidate scores 0, and an undefined service, both give null.
 */
package com.installshield.wizard.service;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LocalWizardServicesTest
{
    /** A test implementor whose compatibility is the number in its class name. */
    public static class Impl extends AbstractServiceImplementor
    {
        int initialized, cleanedUp;

        public int getSystemCompatibility()
        {
            String name = getClass().getSimpleName();
            // The last character minus '0' gives the digit, so Score5 scores 5 and Score0 scores
            // 0.
            return name.charAt(name.length() - 1) - '0';
        }

        protected void initialized()
        {
            initialized++;
        }

        public void cleanup()
        {
            cleanedUp++;
        }
    }

    public static class Score1 extends Impl {}
    public static class Score5 extends Impl {}
    public static class AlsoScore5 extends Impl {}
    public static class Score0 extends Impl {}

    @Test
    void highestCompatibilityWinsIsInitializedOnceAndCleanedUpAtShutdown() throws Exception
    {
        ServicesDefinition def = new ServicesDefinition();
        // The '$' forms the binary names of the nested classes, such as
        // LocalWizardServicesTest$Score5.
        String prefix = getClass().getName() + "$";
        for (String cls : new String[] {"Score1", "NoSuchClass", "Score5", "AlsoScore5", "Score0"})
        {
            def.addImplementor("svc", prefix + cls);
        }
        def.addImplementor("none", prefix + "Score0");
        WizardServicesImpl services = WizardServicesFactory.createLocalWizardServices("id", ".", def, null);

        Impl impl = (Impl) services.getService("svc");
        // Score5 and AlsoScore5 both score 5, and the one listed earlier is chosen.
        assertEquals(Score5.class, impl.getClass());
        assertSame(impl, services.getService("svc"));
        assertEquals(1, impl.initialized);
        assertSame(services, impl.getServices());
        // A score of 0 counts as not usable, so no implementor is returned.
        assertNull(services.getService("none"));
        assertNull(services.getService("unknown"));

        services.shutdown();
        assertEquals(1, impl.cleanedUp);
    }
}

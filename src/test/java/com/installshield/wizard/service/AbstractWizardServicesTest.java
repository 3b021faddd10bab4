/*
 * Checks that logEvent hands an event first to the debug log given at creation, then to each
 * registered listener in the order added, skipping a removed one. It also checks that a service
 * resource can be found for a wizard whose home is '.'.
 */
package com.installshield.wizard.service;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.util.LogListener;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AbstractWizardServicesTest
{
    @Test
    void eventsReachTheDebugLogThenTheListenersInOrder() throws Exception
    {
        List<String> got = new ArrayList<>();
        AbstractWizardServices services = (AbstractWizardServices)
                WizardServicesFactory.createLocalWizardServices("id", ".", new ServicesDefinition(),
                        (origin, event, msg) -> got.add("log " + event + " " + msg));
        LogListener[] listeners = new LogListener[3];
        for (int i = 0; i < 3; i++)
        {
            String name = "listener" + i;
            listeners[i] = (origin, event, msg) -> got.add(name + " " + event + " " + msg);
            services.addLogListener(listeners[i]);
        }
        // Removing the middle listener shows that removal leaves the order of the others intact.
        services.removeLogListener(listeners[1]);

        services.logEvent(this, "msg", "hello");
        assertEquals(List.of("log msg hello", "listener0 msg hello", "listener2 msg hello"), got);
        assertNotNull(services.getServiceResource("reslib/genericunixppk/gushellsupport.sh"));
    }
}

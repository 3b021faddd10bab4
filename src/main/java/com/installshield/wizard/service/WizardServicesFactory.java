package com.installshield.wizard.service;

import com.zerog.interfaces.util.DebugLog;

/**
 * Creates wizard services.
 */
public class WizardServicesFactory
{
    /**
     * Creates the services of a wizard running in this VM.
     *
     * @param id the resource id of the services.
     * @param home the wizard home.
     * @param servicesDef the services definition; may be <code>null</code> (no services).
     * @param log the debug log to write events to; may be <code>null</code>.
     */
    public static WizardServicesImpl createLocalWizardServices(String id, String home,
            ServicesDefinition servicesDef, DebugLog log)
    {
        // Returned as WizardServicesImpl so the caller can also get resources and shut the
        // services down.
        LocalWizardServices services = new LocalWizardServices(id, home, servicesDef);
        services.setDebugLog(log);
        return services;
    }
}

package com.installshield.wizard.service;

import java.io.IOException;
import java.net.URL;

/**
 * The side of WizardServices that the runtime uses: resources and shutdown.
 */
public interface WizardServicesImpl extends WizardServices
{
    public URL getServiceResource(String name) throws IOException;

    /**
     * In LocalWizardServices, this runs cleanup() of every implementor handed out, then drops
     * them.
     */
    public void shutdown();
}

package com.installshield.wizard.service;

import java.util.Properties;

/**
 * An implementation of a service, created and initialized by the wizard services.
 */
public interface ServiceImplementor
{
    public void initialize(Properties properties, WizardServices services);

    public void cleanup() throws ServiceException;

    /**
     * LocalWizardServices picks the highest value; 0 or less is never chosen.
     */
    public int getSystemCompatibility();
}

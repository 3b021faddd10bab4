package com.installshield.wizard.service;

/**
 * The services of one wizard: hands out service implementors by name and logs events.
 */
public interface WizardServices
{
    /**
     * May return null when no implementor fits, as LocalWizardServices does.
     */
    public Object getService(String serviceName) throws ServiceException;

    public void logEvent(Object origin, String event, Object msg);
}

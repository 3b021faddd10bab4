package com.installshield.wizard.service;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Wizard services running in this VM. <code>getService(name)</code> creates each implementor the
 * services definition lists for that name, keeps the one with the highest system compatibility
 * on this OS (the first listed on a tie; none if the best is 0), initializes it once and caches it.
 * <code>shutdown()</code> runs <code>cleanup()</code> of every implementor it handed out.
 */
public class LocalWizardServices extends AbstractWizardServices
{
    private Hashtable implementors = new Hashtable();
    private Vector created = new Vector();
    private LocalWizardServicesManager manager;

    public LocalWizardServices(String id, String home, ServicesDefinition servicesDef)
    {
        super(id, home, null, servicesDef);
    }

    public void setLocalWizardServicesManager(LocalWizardServicesManager manager)
    {
        this.manager = manager;
    }

    /**
     * @return the implementor for the service name, or <code>null</code> if no listed implementor
     * is compatible with this system.
     */
    public synchronized Object getService(String serviceName) throws ServiceException
    {
        ServiceImplementor best = (ServiceImplementor) implementors.get(serviceName);
        // A cached implementor is returned without another search. With no definition there is
        // nothing to search, so the result is null.
        if (best != null || getServicesDefinition() == null)
        {
            return best;
        }

        // Starting at 0 means a score of 0 or less is never chosen. Only a strictly higher score
        // replaces the best, so the first listed wins a tie.
        int bestScore = 0;
        String[] classNames = getServicesDefinition().getImplementors(serviceName);
        for (int i = 0; i < classNames.length; i++)
        {
            try
            {
                ServiceImplementor candidate = (ServiceImplementor)
                        Class.forName(classNames[i]).getDeclaredConstructor().newInstance();
                int score = candidate.getSystemCompatibility();
                if (score > bestScore)
                {
                    best = candidate;
                    bestScore = score;
                }
            }
            catch (Exception e)
            {
                // A class that cannot be found, created or cast is logged and skipped, and the
                // remaining ones are still tried.
                logEvent(this, "err", "cannot create " + classNames[i] + " for " + serviceName + ": " + e);
            }
        }

        // A failed search is not cached, so the next call searches again.
        if (best != null)
        {
            // Runs once per service name, with empty properties, because the result is cached.
            best.initialize(new Properties(), this);
            implementors.put(serviceName, best);
            created.addElement(best);
        }
        return best;
    }

    public synchronized void shutdown()
    {
        // A failing cleanup is logged and does not stop the others.
        for (int i = 0; i < created.size(); i++)
        {
            try
            {
                ((ServiceImplementor) created.elementAt(i)).cleanup();
            }
            catch (Exception e)
            {
                logEvent(this, "err", e);
            }
        }
        // Cleared so that a later getService creates and initializes new implementors.
        created.removeAllElements();
        implementors.clear();
        super.shutdown();
    }
}

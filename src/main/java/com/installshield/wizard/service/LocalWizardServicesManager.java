/*
 * Finds the wizard services for other wizard homes beside this one, loading each from disk on
 * first request and caching it by canonical path. A request for the manager's own home returns the
 * parent services passed to the constructor. Other homes are resolved against the parent directory
 * of that home. shutdown shuts down each cached services object but not the parent.
 */
package com.installshield.wizard.service;

import com.installshield.util.FileUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalWizardServicesManager
{
    /**
     * Checks that home exists, loads its service manager, and requires a resource id before
     * creating local services. Every failure, including the ServiceExceptions thrown here, reaches
     * the caller wrapped in a new ServiceException.
     */
    public static WizardServicesImpl loadWizardServices(String home) throws ServiceException
    {
        WizardServicesImpl services = null;
        
        try
        {
            File wizHome = new File(home);
            if (!wizHome.exists())
            {
                throw new ServiceException(315,
                        "Wizard home does not exist: " + home);
            }
        
            ServiceManagerImpl manager = (ServiceManagerImpl) ServiceManagerLoader.loadServiceManager(home);
            if (manager.getServicesInf().getResId() == null)
            {
                throw new ServiceException(320);
            }
            
            services = WizardServicesFactory.createLocalWizardServices(manager.getServicesInf().getResId(), home,
                    manager.getServicesDefinition(), manager.getDebugLog());
        }
        catch(Exception e)
        {
            throw new ServiceException(e);
        }
        
        return services;
    }
    
    /**
     * Keyed by canonical path, so different spellings of the same directory share one entry.
     */
    private Hashtable wizardServices = new Hashtable();
    private String home;
    private WizardServices parentServices;

    public LocalWizardServicesManager(String home, WizardServices parentServices)
    {
        this.home = home;
        this.parentServices = parentServices;
    }
    
    public String getHome()
    {
        return home;
    }
    
    public void setWizardServices(String servicesHome, WizardServices services) throws ServiceException
    {
        servicesHome = normalizeServicesHome(servicesHome);
        // A null services object removes the cached entry instead of being stored, since Hashtable
        // does not accept null values.
        if (services != null)
        {
            wizardServices.put(servicesHome, services);
        }
        else
        {
            wizardServices.remove(servicesHome);
        }
    }
    
    public WizardServices getWizardServices(String servicesHome) throws ServiceException
    {
        WizardServices services = null;
        if (FileUtils.comparePaths(servicesHome, home))
        {
            services = parentServices;
        }
        else
        {
            // Example: with home "/inst/wizA" and servicesHome "wizB", the lookup key is the
            // canonical form of "/inst/wizB". The local variable home shadows the field, which is
            // why getHome() is used here.
            String baseHome = FileUtils.getParent(getHome());
            String home = normalizeServicesHome(FileUtils.createFileName(baseHome, servicesHome));
            services = (WizardServices) wizardServices.get(home);
   
            if (services == null)
            {
                try
                {
                    services = loadWizardServices(home);
                    // Loaded services that are LocalWizardServices are linked back to this manager
                    // before being cached.
                    if (services instanceof LocalWizardServices)
                    {
                        ((LocalWizardServices)services).setLocalWizardServicesManager(this);
                    }
                    wizardServices.put(home, services);
                }
                catch(Exception e)
                {
                    if( System.getProperty("is.debug") != null) 
                        e.printStackTrace();
                    throw new ServiceException(e);
                }
            }
        }
        
        return services;
    }
    
    public void shutdown()
    {
        // Every cached value must be a WizardServicesImpl, including any stored through
        // setWizardServices, or the cast fails.
        for (Enumeration otherServices = wizardServices.elements(); otherServices.hasMoreElements();)
        {
            ((WizardServicesImpl)otherServices.nextElement()).shutdown();
        }
    }
    
    private String normalizeServicesHome(String servicesHome)
    {
        return FileUtils.canonizePath(servicesHome);
    }
}

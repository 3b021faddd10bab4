/*
 * Plain mutable holder for four values of a wizard home: each setter only stores its argument and
 * each getter returns that same reference, with no copying, checks or defaults, so every field is
 * null until its setter runs.
 */
package com.installshield.wizard.service;

import com.zerog.interfaces.service.ServiceManager;
import com.zerog.interfaces.util.DebugLog;

/**
 * What ServiceManagerLoader read from a wizard home: the home, its services.inf, its services
 * definition and the debug log the services write to.
 */
public class ServiceManagerImpl implements ServiceManager
{
    private String home;
    /**
     * Kept beside servicesDefinition, but nothing here checks that the two belong together.
     */
    private ServicesInf servicesInf;
    private ServicesDefinition servicesDefinition;
    private DebugLog debugLog;

    public String getHome()
    {
        return home;
    }

    public void setHome(String home)
    {
        this.home = home;
    }

    public ServicesInf getServicesInf()
    {
        return servicesInf;
    }

    public void setServicesInf(ServicesInf servicesInf)
    {
        this.servicesInf = servicesInf;
    }

    public ServicesDefinition getServicesDefinition()
    {
        return servicesDefinition;
    }

    public void setServicesDefinition(ServicesDefinition servicesDefinition)
    {
        this.servicesDefinition = servicesDefinition;
    }

    public DebugLog getDebugLog()
    {
        return debugLog;
    }

    public void setDebugLog(DebugLog debugLog)
    {
        this.debugLog = debugLog;
    }
}

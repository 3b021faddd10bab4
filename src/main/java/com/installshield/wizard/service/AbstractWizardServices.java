/*
 * Base for wizard services objects: it keeps the id, home path and services definition given at
 * construction, and routes logged events to a wrapped debug log and then to registered listeners.
 * Service resources are resolved from the classpath. Resource location changes are delegated to
 * the services definition, and shutdown closes every archive opened by the archive URL stream
 * handler.
 */
package com.installshield.wizard.service;

import com.installshield.boot.streamhandler.ArchiveURLStreamHandler;
import com.installshield.util.LogListener;
import com.zerog.interfaces.util.DebugLog;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

public abstract class AbstractWizardServices implements WizardServicesImpl
{	
    private String id;
    private String home;
    private ServicesDefinition servicesDef;
    /**
     * A Vector, so adds and removes are synchronized. Listeners are notified in the order they
     * were added, and a listener added twice is notified twice.
     */
    private Vector logListeners = new Vector();
    private DebugLogWrapper logWrapper = new DebugLogWrapper();
    
    protected AbstractWizardServices(String id, String home, String inputPath, ServicesDefinition servicesDef)
    {
        this.id = id;
        this.home = home;
        this.servicesDef = servicesDef;        
    }
	/**
	  Returns the ID of this <code>WizardServices</code> object.
      *     
      * @return The ID of this <code>WizardServices</code> object.
	  */
    public String getId()
    {
        return id;
    } 
    
    public ServicesDefinition getServicesDefinition()
    {
        return servicesDef;
    }
	
	/**
	  Returns the home directory path of this 
	  <code>WizardServices</code> object. 
      * 
      * @return The home directory path.
	  */	
    public String getHome()
    {
        return home;
    }
    
    public void setDebugLog(DebugLog log)
    {
        logWrapper.setDebugLog(log);
    }
    
    public DebugLog getDebugLog()
    {
        return logWrapper.getDebugLog();
    }
    
    public void shutdown()
    {
        ArchiveURLStreamHandler.closeAllArchives();        
    }
    
	public void logEvent(Object origin, String event, Object msg)
	{
		// The debug log receives the event before any listener, and a listener that throws stops
		// the remaining ones from being notified.
		logWrapper.logEvent(origin, event, msg);
        for(int i = 0; i < logListeners.size(); i++)
        {
			((LogListener) logListeners.elementAt(i)).eventLogged(origin, event, msg);
        }
	}

    public void addLogListener(LogListener listener)
    {
        logListeners.addElement(listener);
    }
    
    public void removeLogListener(LogListener listener)
    {
        logListeners.removeElement(listener);
    }

    public URL getServiceResource(String name) throws IOException
    {
        // A leading slash makes Class.getResource resolve from the classpath root instead of
        // relative to this class's package, so "res/logo.gif" and "/res/logo.gif" find the same
        // resource.
        if (!name.startsWith("/"))
        {
            name = "/" + name;
        }

        return AbstractWizardServices.class.getResource(name);
    }

    public void closeResourceArchive(String archiveName) throws IOException
    {
        ArchiveURLStreamHandler.closeArchive(archiveName);
    }

    public void prependResourceLocation(String resourceLocation)
    {
        servicesDef.prependResourceLocation(resourceLocation);
    }
    
    public void putResourceLocation(String resourceLocation)
    {
        servicesDef.putResourceLocation(resourceLocation);
    }
    
    public void removeResourceLocation(String resourceLocation)
    {
        servicesDef.removeResourceLocation(resourceLocation);
    }
    
}

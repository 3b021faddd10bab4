/*
 * Base for service implementations: it holds the configuration properties and wizard services
 * handed to initialize, and tracks asynchronous operations through a GenericOperationManager.
 * Subclasses start operations with startOperation and may override the initialized hook. The
 * public operation queries and controls delegate to the manager, turning each OperationException
 * into a ServiceException with code 316 that keeps the original message. initialize must run
 * before any operation method or logging, since the manager and the services are set only there.
 */
package com.installshield.wizard.service;

import com.installshield.qjml.PropertyAccessible;
import com.installshield.util.Progress;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public abstract class AbstractServiceImplementor implements ServiceImplementor, PropertyAccessible, OperationStateListener
{
    /**
     * Empty until initialize replaces it with the caller's object; getProperties returns that same
     * object, not a copy.
     */
    private Properties properties = new Properties();
	private WizardServices services = null;
    private GenericOperationManager opManager;    
    
    /**
       @see com.installshield.wizard.service.ServiceImplementor
      */
    public void initialize(Properties properties, WizardServices services)
    {
		this.properties = properties;
		this.services = services;
        // A new manager is created on each initialize call, so calling initialize again drops
        // every operation tracked so far.
        opManager = new GenericOperationManager();
        
        // Runs last, so an overriding hook already sees the properties, the services and the
        // operation manager.
        initialized();    
    }
    
    protected void initialized()
    {
        // do nothing by default
    }
    
    /**
       @see com.installshield.wizard.service.ServiceImplementor
      */
    public void cleanup() throws ServiceException
    {
        // do nothing by default
    }
    
    /**
       @see com.installshield.qjml.PropertyAccessible
      */
    public Properties getProperties()
    {
	    return properties;
    }
	
	public WizardServices getServices()
	{
		return services;
	}
	
	public void log(Object origin, String event, Object msg)
	{
		// Explicit check so that logging before initialize fails with a clear message; logEvent
		// further down has no such check and would fail with a NullPointerException instead.
		if (services == null)
		{
			throw new IllegalStateException("service manager not initialized");
		}
		
		services.logEvent(origin, event, msg);
	}  
    
	public Progress getOperationProgress(OperationKey key) throws ServiceException
    {
        Progress progress = null;
        
        try
        {
            progress = opManager.getOperationProgress(key);
        }
        catch(OperationException opErr)
        {
            // 316 is the single code this class uses for every operation-manager failure; the
            // manager's message is kept as the detail.
            throw new ServiceException(316, opErr.getMessage());
        }
        
        return progress;
    }
    
	public void suspendOperation(OperationKey key) throws ServiceException
	{
        try
        {
            opManager.suspendOperation(key);
        }
        catch(OperationException opErr)
        {
            throw new ServiceException(316, opErr.getMessage());
        }        
	}
	
	public boolean isOperationSuspended(OperationKey key) throws ServiceException
    {
        boolean suspended = false;
        
        try
        {
            suspended = opManager.isOperationSuspended(key);
        }
        catch(OperationException opErr)
        {
            throw new ServiceException(316, opErr.getMessage());
        }
        
        return suspended;
    }
	
	public void cancelOperation(OperationKey key) throws ServiceException
	{
        try
        {
            opManager.cancelOperation(key);
        }
        catch(OperationException opErr)
        {
            throw new ServiceException(316, opErr.getMessage());
        }        
	}
	
	public boolean isOperationCanceled(OperationKey key) throws ServiceException
    {
        boolean canceled = false;
        
        try
        {
            canceled = opManager.isOperationCanceled(key);
        }
        catch(OperationException opErr)
        {
            throw new ServiceException(316, opErr.getMessage());
        }
        
        return canceled;
    }
	
	public void resumeOperation(OperationKey key) throws ServiceException
	{
        try
        {
            opManager.resumeOperation(key);
        }
        catch(OperationException opErr)
        {
            throw new ServiceException(316, opErr.getMessage());
        }        
	}
    
    /**
     * For subclasses that need the operation object itself rather than its state, with the same
     * 316 mapping for lookup failures.
     */
    protected AsynchronousOperation getOperation(OperationKey key) throws ServiceException
    {
        AsynchronousOperation op = null;
        try
        {
            op = opManager.getOperation(key);
        }
        catch(OperationException opErr)
        {
            throw new ServiceException(316, opErr.getMessage());
        }        

        return op;
    }
	
	public boolean isOperationEnded(OperationKey key) throws ServiceException
    {
        boolean ended = false;
        
        try
        {
            ended = opManager.isOperationEnded(key);
        }
        catch(OperationException opErr)
        {
            throw new ServiceException(316, opErr.getMessage());
        }
        
        return ended;
    }
    
    protected void startOperation(AsynchronousOperation operation)
    {
        opManager.startOperation(operation);
    }
    
    /**
     * Implements OperationStateListener by forwarding state changes to the manager, which keeps
     * the answers of the query methods current.
     */
    public void operationStateChanged(AsynchronousOperation operation)
    {
        opManager.operationStateChanged(operation);
    }
	
	protected void logEvent(Object origin, String event, Object msg)
	{
		getServices().logEvent(origin, event, msg);
	}
	
	public URL getServiceResource(String name) throws IOException
	{
		// Requires the services object given to initialize to be a WizardServicesImpl; any other
		// implementation raises ClassCastException here.
		return ((WizardServicesImpl) getServices()).getServiceResource(name);
	}
}

package com.installshield.wizard.service;

import com.installshield.util.Progress;

/**
 * Client-side service stub that forwards each call through an ImplementorProxy and checks the type
 * of the returned value.
 */
public abstract class AbstractService implements Service
{
	private boolean noopMode = false;
	private ImplementorProxy proxy = null;
    
    /**
      Sets the "no-op" mode for this service.
       
       @param mode True if the no-op mode is to be set, false if it is to be cleared.
      */
    public void setNoopMode(boolean mode)
    {
        noopMode = mode;
    }
    
    /**
      Gets the "no-op" state of this service.
       
       @return True if this service is in no-op mode, false otherwise.
      */
    public boolean isNoopMode()
    {
        return noopMode;
    }
    
    void setImplementorProxy(ImplementorProxy proxy)
    {
        this.proxy = proxy;
    }
    
    ImplementorProxy getImplementorProxy()
    {
        return proxy;
    }
    
    protected Object invokeImpl(String methodName, Class[] argTypes, Object[] args, 
                                    Class expectedReturnType) throws ServiceException
    {
        // No proxy has been attached yet, so calls fail with code 302 instead of a
        // NullPointerException.
        if(proxy == null)
        {
            throw new ServiceException(302);
        }
        
        Object ret = proxy.invoke(methodName, argTypes, args);
        
        // A null result (void methods included) skips the type check and is returned as is.
        if(ret != null)
        {
            // A mismatch fails with code 308, and the message names both the expected type and the
            // type actually returned.
            if(!expectedReturnType.isInstance(ret))
            {
                StringBuffer msg = new StringBuffer();
                msg.append("unexpected return type from ");
                msg.append(proxy.getImplementorType());
                msg.append(".");
                msg.append(ServiceUtils.methodSignature(methodName, argTypes));
                msg.append(": expected ");
                msg.append(expectedReturnType.getName());
                msg.append(" but received ");
                msg.append(ret.getClass().getName());
                
                throw new ServiceException(308, 
                                            msg.toString());
            }
        }
        
        return ret;
    }      

	/**
	  Returns the progress of the asynchronous operation identified by 
	  <code>key</code>.
       
       @see com.installshield.wizard.service.Service
       @see com.installshield.wizard.service.ServiceException

       @param key The key identifying the operation.
       @return The <code>Progress</code> object representing the operation.
       @exception ServiceException If the service experiences a problem.
      */
	public Progress getOperationProgress(OperationKey key) throws ServiceException
    {
        return (Progress) invokeImpl("getOperationProgress", 
                new Class[]{OperationKey.class}, 
		        new Object[]{key}, 
                Progress.class);
    }

	/**
	  Suspends the asynchronous operation identified by <code>key</code>.
       
       @see com.installshield.wizard.service.Service
       @see com.installshield.wizard.service.ServiceException

       @param key The key identifying the operation.
       @exception ServiceException If the service experiences a problem.
      */
	public void suspendOperation(OperationKey key) throws ServiceException
	{
		invokeImpl("suspendOperation", 
                new Class[]{OperationKey.class}, 
                new Object[]{key}, 
                Void.class);
	}
	
	/**
	  Returns the current suspended state of the asynchronous operation identified by 
	  <code>key</code>.
       
       @see com.installshield.wizard.service.Service
       @see com.installshield.wizard.service.ServiceException

       @param key The key identifying the operation.
       @return True if the operation is suspended, false otherwise.
       @exception ServiceException If the service experiences a problem.
      */
	public boolean isOperationSuspended(OperationKey key) throws ServiceException
    {
        // Unboxing assumes the implementor returned a non-null Boolean; a null result throws
        // NullPointerException here.
        return ((Boolean) invokeImpl("isOperationSuspended", 
                new Class[]{OperationKey.class}, 
                new Object[]{key}, 
                Boolean.class)).booleanValue();
    }
	
	/**
	  Cancels the asynchronous operation identified by <code>key</code>.
       
       @see com.installshield.wizard.service.Service
       @see com.installshield.wizard.service.ServiceException

       @param key The key identifying the operation.
       @exception ServiceException If the service experiences a problem.
      */
	public void cancelOperation(OperationKey key) throws ServiceException
	{
		invokeImpl("cancelOperation", 
                new Class[]{OperationKey.class}, 
                new Object[]{key}, 
                Void.class);
	}
	
	/**
	  Returns the current canceled state of the asynchronous operation identified by 
	  <code>key</code>.
       
       @see com.installshield.wizard.service.Service
       @see com.installshield.wizard.service.ServiceException

       @param key The key identifying the operation.
       @return True if the operation is canceled, false otherwise.
       @exception ServiceException If the service experiences a problem.
      */
	public boolean isOperationCanceled(OperationKey key) throws ServiceException
    {
        return ((Boolean) invokeImpl("isOperationCanceled", 
                new Class[]{OperationKey.class}, 
                new Object[]{key}, 
                Boolean.class)).booleanValue();
    }
	
	/**
	  Resumes the asynchronous operation identified by <code>key</code>.
       
       @see com.installshield.wizard.service.Service
       @see com.installshield.wizard.service.ServiceException

       @param key The key identifying the operation.
       @exception ServiceException If the service experiences a problem.
      */
	public void resumeOperation(OperationKey key) throws ServiceException
	{
		invokeImpl("resumeOperation", 
                new Class[]{OperationKey.class}, 
                new Object[]{key}, 
                Void.class);
	}
	
	/**
	  Returns the current ended state of the asynchronous operation identified by 
	  <code>key</code>.
       
       @see com.installshield.wizard.service.Service
       @see com.installshield.wizard.service.ServiceException

       @param key The key identifying the operation.
       @return True if the operation is ended, false otherwise.
       @exception ServiceException If the service experiences a problem.
      */
	public boolean isOperationEnded(OperationKey key) throws ServiceException
    {
        return ((Boolean) invokeImpl("isOperationEnded", 
                new Class[]{OperationKey.class}, 
                new Object[]{key}, 
                Boolean.class)).booleanValue();
    }
}

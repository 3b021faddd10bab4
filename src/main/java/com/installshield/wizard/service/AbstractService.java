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
        // The Class constants are loaded on first use and then cached in static fields.
        // Unsynchronized first use can only lead to a harmless repeated load.
        return (Progress) invokeImpl("getOperationProgress", 
                new Class[]{operationKeyClass == null ? (operationKeyClass = loadClass("com.installshield.wizard.service.OperationKey")) : operationKeyClass}, 
		        new Object[]{key}, 
                progressClass == null ? (progressClass = loadClass("com.installshield.util.Progress")) : progressClass);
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
                new Class[]{operationKeyClass == null ? (operationKeyClass = loadClass("com.installshield.wizard.service.OperationKey")) : operationKeyClass}, 
                new Object[]{key}, 
                voidClass == null ? (voidClass = loadClass("java.lang.Void")) : voidClass);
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
                new Class[]{operationKeyClass == null ? (operationKeyClass = loadClass("com.installshield.wizard.service.OperationKey")) : operationKeyClass}, 
                new Object[]{key}, 
                booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass)).booleanValue();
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
                new Class[]{operationKeyClass == null ? (operationKeyClass = loadClass("com.installshield.wizard.service.OperationKey")) : operationKeyClass}, 
                new Object[]{key}, 
                voidClass == null ? (voidClass = loadClass("java.lang.Void")) : voidClass);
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
                new Class[]{operationKeyClass == null ? (operationKeyClass = loadClass("com.installshield.wizard.service.OperationKey")) : operationKeyClass}, 
                new Object[]{key}, 
                booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass)).booleanValue();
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
                new Class[]{operationKeyClass == null ? (operationKeyClass = loadClass("com.installshield.wizard.service.OperationKey")) : operationKeyClass}, 
                new Object[]{key}, 
                voidClass == null ? (voidClass = loadClass("java.lang.Void")) : voidClass);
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
                new Class[]{operationKeyClass == null ? (operationKeyClass = loadClass("com.installshield.wizard.service.OperationKey")) : operationKeyClass}, 
                new Object[]{key}, 
                booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass)).booleanValue();
    }

    static Class operationKeyClass;
    
    static Class progressClass;
    
    static Class voidClass;
    
    static Class booleanClass;
    
    /**
     * A missing class becomes an Error, not a checked exception, so the callers can load classes
     * inline.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException clsErr)
        {
            throw new NoClassDefFoundError(clsErr.getMessage());
        }
    }
}

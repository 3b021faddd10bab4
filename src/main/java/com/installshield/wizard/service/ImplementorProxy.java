package com.installshield.wizard.service;

/**
 * The link from a client-side service to its implementor: calls a method of the implementor by name.
 */
public interface ImplementorProxy
{
    /**
     * Invokes the named method, with these argument types and values, on the implementor.
     */
    public Object invoke(String methodName, Class[] argTypes, Object[] args) throws ServiceException;

    public String getImplementorType();
}

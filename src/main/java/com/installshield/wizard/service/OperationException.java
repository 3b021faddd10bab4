package com.installshield.wizard.service;

/**
 * Thrown by the GenericOperationManager, e.g. for a key it does not know.
 */
public class OperationException extends Exception
{
    /**
     * The message names the problem, e.g. the unknown key.
     */
    public OperationException(String message)
    {
        super(message);
    }
}

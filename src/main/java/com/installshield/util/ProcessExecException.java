package com.installshield.util;

import com.installshield.wizard.service.ServiceException;

/**
 * Thrown when a process cannot be run or a helper call fails.
 */
public class ProcessExecException extends ServiceException
{
    /**
     * Callers can catch it as a ServiceException.
     */
    public ProcessExecException(Throwable cause)
    {
        super(cause);
    }
}

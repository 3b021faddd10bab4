/*
 * Service failure carrying an int code; when no message is given, the code's digits become the
 * message.
 */
package com.installshield.wizard.service;

/**
 * Checked exception thrown by services; carries a numeric error code.
 */
public class ServiceException extends Exception
{
    private int code;

    public ServiceException(int code)
    {
        this(code, null);
    }

    public ServiceException(int code, String message)
    {
        super(message != null ? message : String.valueOf(code));
        this.code = code;
    }

    /**
     * Here the code stays 0 and the message comes from the cause.
     */
    public ServiceException(Throwable cause)
    {
        super(cause);
    }

    public int getCode()
    {
        return code;
    }
}

// Stand-in for the installer host's custom-code API (the installer is not rebuilt here).
package com.zerog.ia.api.pub;

/**
 * Thrown by an action to tell the host that its step failed.
 */
public class InstallException extends Exception
{
    public InstallException(String message)
    {
        super(message);
    }
}

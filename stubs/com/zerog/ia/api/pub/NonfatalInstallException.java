// Stand-in for the installer host's custom-code API (the installer is not rebuilt here).
package com.zerog.ia.api.pub;

/**
 * A failed step after which the installation goes on.
 */
public class NonfatalInstallException extends InstallException
{
    public NonfatalInstallException(String message)
    {
        super(message);
    }
}

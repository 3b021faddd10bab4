// Stand-in for the installer host's custom-code API (the installer is not rebuilt here).
package com.zerog.ia.api.pub;

/**
 * A failed step that ends the installation.
 */
public class FatalInstallException extends InstallException
{
    public FatalInstallException(String message)
    {
        super(message);
    }
}

/*
 * Blocks an installer custom-code step until the file named by $WFFR_FILE$ no longer exists,
 * checking about once per second. The number of checks is limited by $WFFR_TIMEOUT$. install reads
 * both variables, parses the timeout and then polls. An unparsable timeout, or running out of
 * checks, raises a nonfatal install exception. Uninstall does nothing.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 * Add this custom action to a custom code block
 */
public class WaitForFileRemoval extends CustomCodeAction
{
    // Sleep increment in msecs
    static final int sleep_1s = 1000;

    public WaitForFileRemoval()
    {
    }

    public String getInstallStatusMessage()
    {
        return "Waiting for file to be removed...";
    }

    public String getUninstallStatusMessage()
    {
        return "";
    }

    public void install(InstallerProxy ip)
        throws InstallException
    {
    String sPath = ip.substitute("$WFFR_FILE$");
    String sTimeout = ip.substitute("$WFFR_TIMEOUT$");

    File fInfo = new File(sPath);
    System.out.println("Watching: " + sPath);

    int iTimeout;
    try
    {
        // conversion may throw NumberFormatException
        iTimeout = Integer.parseInt(sTimeout);
    }
    catch ( Exception e )
    {
        throw new NonfatalInstallException("Invalid timeout specified.");
    }
    System.out.println("Iterations: " + Integer.toString(iTimeout));

    while ( fInfo.exists() )
    {
            try
            {
                Thread.sleep(sleep_1s);
                }
        catch(Exception e)
            {
                System.out.println("Exception: " + e);
            }

        // The count goes down after each sleep. With a timeout of 3 there are three one-second
        // sleeps; if the file is still there after the third, the count reaches 0 and the step
        // fails.
        if ( --iTimeout == 0 )
        {
            throw new NonfatalInstallException("Timeout exceeded.");
        }
    }
    System.out.println("Exited with iterations = " + Integer.toString(iTimeout));
    }

    public void uninstall(UninstallerProxy ip)
        throws InstallException
    {
    }
}

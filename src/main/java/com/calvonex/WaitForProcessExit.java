/*
 * Waits during installation until no running process matches $WFPE_NAME$, polling once per second
 * up to $WFPE_TIMEOUT$ times, and reports the outcome in $WFPE_RESULT$. install first extracts and
 * loads a bundled native library whose inTaskList method does the check on each poll. A failed
 * load or an unparsable timeout sets the result to ERROR and raises a fatal exception.
 * inTaskListProcess is a separate check that scans the output of the tasklist command for a
 * substring. Uninstall does nothing.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.customcode.util.fileutils.ExtractToFile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Add this custom action to a custom code block
 */
public class WaitForProcessExit extends CustomCodeAction
{
    private static final String SOURCE_VAR_NAME = "processlist.dll";
    private static final String DEST_VAR_NAME = "$prop.user.dir$$/$" + SOURCE_VAR_NAME;

    /**
     * Static flag shared by all instances in the JVM: once it is set to 1, the library is neither
     * extracted nor loaded again. It stays 0 after a failed attempt, so the next install call
     * tries again.
     */
    private static int libraryLoaded = 0;

    /**
     * Implemented in the loaded processlist library; install treats a result above 0 as the named
     * process still running.
     */
    static public native int inTaskList(String strKey);

    // Sleep increment in msecs
    static final int sleep_1s = 1000;

    public WaitForProcessExit()
    {
    }

    public String getInstallStatusMessage()
    {
        return "Waiting...";
    }

    public String getUninstallStatusMessage()
    {
        return "";
    }

    public boolean inTaskListProcess(String strKey)
        throws InstallException
    {
        try
        {
            // The child's output is read only until the first matching line; the process is then
            // destroyed, or else waited on once its output ends.
            Process proc = Runtime.getRuntime().exec("tasklist");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String s;
            while ( (s = br.readLine()) != null ) {
                // This is a plain substring test on each tasklist line, so a key such as "java"
                // also matches a line for "javaw.exe".
                if ( s.indexOf(strKey)>=0 ) {
                    br.close();
                    proc.destroy();
                    return true;
                }
            }
            br.close();
            proc.waitFor();
        }
        catch ( Exception e )
        {
            throw new NonfatalInstallException("Reading tasklist failed.");
        }
        
        return false;           
    }
    
    public void install(InstallerProxy ip)
        throws InstallException
    {
    String sName = ip.substitute("$WFPE_NAME$");
    String sTimeout = ip.substitute("$WFPE_TIMEOUT$");
        
    System.out.println("Process: " + sName);
    
    if ( libraryLoaded == 0 )
    {
        // Extract the .dll to the path given by DEST_VAR_NAME, then load it
                URL url = ip.getResource(ip.substitute(SOURCE_VAR_NAME));
                String strExtractDest = ip.substitute(DEST_VAR_NAME);
                
                try
                {
                    ExtractToFile.extractResource(url, strExtractDest);
                    System.loadLibrary("processlist");
                    libraryLoaded = 1;
                }
                catch (Exception e)
                {
                    System.out.println(e.getMessage());
                    ip.setVariable("$WFPE_RESULT$", "ERROR");
                    throw new FatalInstallException("loadLibrary failed: " + e.getMessage());
                }
    }
        
        int i = 0;       
    int iTimeout;
    
    try
    {
        // conversion may throw NumberFormatException
        iTimeout = Integer.parseInt(sTimeout);
    }
    catch ( Exception e )
    {
        System.out.println(e.getMessage());
        ip.setVariable("$WFPE_RESULT$", "ERROR");
        throw new FatalInstallException("Converting $WFPE_TIMEOUT$ failed: " + e.getMessage());        
    }
    System.out.println("Iterations: " + Integer.toString(iTimeout));
    
    while ( inTaskList(sName) > 0 )
    {
            try
            {
                Thread.sleep(sleep_1s);
                }
        catch(Exception e)
            {
                System.out.println(e.getMessage());
            }

        // i counts completed one-second sleeps. With a timeout of 5, the step gives up after the
        // fifth sleep if the process is still present, setting TIMEOUT rather than throwing.
        if ( ++i >= iTimeout )
        {
            System.out.println("Timeout exceeded!");
            ip.setVariable("$WFPE_RESULT$", "TIMEOUT");
            return;
        }
    }
    
    System.out.println("Exited with iterations = " + Integer.toString(iTimeout));
    // The result is the number of sleeps taken. It is "2" when the process was seen on the first
    // two checks and gone on the third, and "0" when it was never running.
    ip.setVariable("$WFPE_RESULT$", "" + Integer.toString(i));
    }
    
    public void uninstall(UninstallerProxy ip)
        throws InstallException
    {
    }
}

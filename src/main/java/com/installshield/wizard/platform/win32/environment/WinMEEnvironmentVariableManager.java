/*
 * Maintains environment variables on this platform by reading and writing them directly through
 * WindowsEnvironment native calls rather than through a script. Failed reads are reported as
 * absent values and failed writes are silently ignored. Successful writes and deletes flag the
 * shared system utility service for a reboot, and makeUpdatePersistent runs regenv32 from the
 * system directory and waits for it to finish.
 */
package com.installshield.wizard.platform.win32.environment;

import com.installshield.util.FileUtils;
import com.installshield.wizard.platform.common.environment.GenericEnvironmentVariableManager;
import com.installshield.wizard.platform.win32.Win32SystemUtilServiceImpl;
import com.installshield.wizard.service.ServiceException;

public class WinMEEnvironmentVariableManager extends GenericEnvironmentVariableManager
{
    private Win32SystemUtilServiceImpl systemUtilSvc = null;
    private String winSystemDir = "";
    private static final String ENVIRONMENT_KEY = "System\\CurrentControlSet\\Control\\SessionManager\\Environment";


    /**
     * winSystemDir must be non-empty, because makeUpdatePersistent builds its command from the
     * path's first character before entering its try block.
     */
    public WinMEEnvironmentVariableManager(Win32SystemUtilServiceImpl systemUtilSvc, String winSystemDir)
    {
        this.systemUtilSvc = systemUtilSvc;
        this.winSystemDir = winSystemDir;
    }

    protected void initializeImpl(){}

    public void makeUpdatePersistent()
    {
        // run regenv32 from the system directory to persist the environment changes
        String regenvCmd = FileUtils.appendSeparator(winSystemDir) + "regenv32 -" + winSystemDir.charAt(0) + "2";
        try
        {
            if( System.getProperty("is.debug") != null) System.out.println("Executing " + regenvCmd);

            Process process = Runtime.getRuntime().exec(regenvCmd);
            // waitFor blocks the caller until regenv32 exits. The exit code is printed only when
            // the is.debug property is set, and any failure, including an interrupt, is swallowed.
            int result = process.waitFor();
            if( System.getProperty("is.debug") != null) System.out.println("  Result = " + result);
        }
        catch(Throwable th){}
    }
    
    public String getEchoCommandString(String variableName)
    {
        return "";
    }
    
    public String getCommentString()
    {
        return "";
    }
    
    public boolean variableExists(String variableName)
    {
        try
        {
            return WindowsEnvironment.winMEGetRawEnvironmentVariable(variableName) != null;
        }
        catch(ServiceException se)
        {
            return false;
        }        
    }

    public void setVariable(String variableName, String variableValue )
    {        
        try
        {
            // The reboot flag follows the write inside the try, so it is set only when the native
            // call did not throw.
            WindowsEnvironment.winMESetEnvironmentVariable(variableName, variableValue);
            // changing environment variables may require a reboot
            systemUtilSvc.setRebootRequired(true);
        }catch(ServiceException se){}
    }

    public void deleteVariable(String variableName)
    {
        try
        {
            // Passing null as the value is how a variable is removed.
            WindowsEnvironment.winMESetEnvironmentVariable(variableName, null);
            // changing environment variables may require a reboot
            systemUtilSvc.setRebootRequired(true);
        }catch(ServiceException se){}
    }
    
    public String getVariable(String variableName)
    {
        try
        {
            // Returns null both when the variable is absent and when the native lookup fails.
            return WindowsEnvironment.winMEGetRawEnvironmentVariable(variableName);
        }
        catch(ServiceException se)
        {
            return null;
        }        
    }    
}

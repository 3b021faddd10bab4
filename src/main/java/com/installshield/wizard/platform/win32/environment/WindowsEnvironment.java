package com.installshield.wizard.platform.win32.environment;

import com.installshield.wizard.service.ServiceException;

/**
 * Environment variables on Windows: those of this process, and (through the JNI DLL) the raw
 * variables Windows Me keeps in its registry.
 */
public class WindowsEnvironment
{
    /**
     * @return the variable's value in this process, with the changes made through
     * ProcessEnvironmentVariableManager; null if it is not set
     */
    public static String getProcessEnvironmentVariable(String variableName)
    {
        // This shares the static change map with every process manager, on Windows and on HP-UX.
        return new ProcessEnvironmentVariableManager().getVariable(variableName);
    }

    /**
     * @return the unexpanded value Windows Me holds for the variable, or null
     */
    public static native String winMEGetRawEnvironmentVariable(String variableName) throws ServiceException;

    /**
     * Sets a Windows Me variable; a null value deletes it.
     */
    public static native void winMESetEnvironmentVariable(String variableName, String variableValue) throws ServiceException;
}

package com.installshield.wizard.platform.win32.environment;

import com.installshield.wizard.platform.common.environment.PendingChangesEnvironmentVariableManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Environment variables kept in the Windows NT registry, either the system's (all users) or the
 * current user's. Reads go to the registry; changes are held, under the upper-cased name as
 * Windows names are case-insensitive, until makeUpdatePersistent writes them. The registry calls
 * are native (JNI DLL).
 */
public class WinNTEnvironmentVariableManager extends PendingChangesEnvironmentVariableManager
{
    private boolean systemLevel;

    /**
     * @param systemLevel true for the system's variables, false for the current user's
     */
    public WinNTEnvironmentVariableManager(boolean systemLevel)
    {
        // Each instance has its own map, unlike the process managers.
        super(new Hashtable());
        this.systemLevel = systemLevel;
    }

    /**
     * Drops any changes not yet written.
     */
    protected void initializeImpl()
    {
        // Changes not yet written are lost when initialize runs.
        changes.clear();
    }

    protected String key(String variableName)
    {
        return variableName.toUpperCase(Locale.ROOT);
    }

    protected String readVariable(String variableName)
    {
        // The native methods throw UnsatisfiedLinkError until the JNI DLL is loaded.
        return ntGetVariable(systemLevel, variableName);
    }

    /**
     * Writes the changes to the registry.
     */
    public void makeUpdatePersistent() throws IOException
    {
        // Keys are upper-cased, so the registry is written under that name: setting "Path" writes
        // "PATH".
        Enumeration names = changes.keys();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            Object value = changes.get(name);
            // DELETED becomes null, which deletes the registry value.
            ntSetVariable(systemLevel, name, value == DELETED ? null : (String)value);
        }
        // This is reached only if every write succeeded; after an IOException all changes stay
        // held, including those already written.
        changes.clear();
    }

    /**
     * @return the unexpanded registry value of the variable, or null
     */
    private native String ntGetVariable(boolean systemLevel, String variableName);

    /**
     * Sets the registry value of the variable (null deletes it) and tells running programs that
     * the environment changed.
     */
    private native void ntSetVariable(boolean systemLevel, String variableName, String variableValue) throws IOException;
}

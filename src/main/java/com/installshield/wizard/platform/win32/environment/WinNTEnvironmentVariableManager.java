package com.installshield.wizard.platform.win32.environment;

import com.installshield.wizard.platform.common.environment.GenericEnvironmentVariableManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Environment variables kept in the Windows NT registry, either the system's (all users) or the
 * current user's. Reads go to the registry; changes are held until makeUpdatePersistent writes
 * them. The registry calls are native (JNI DLL).
 */
public class WinNTEnvironmentVariableManager extends GenericEnvironmentVariableManager
{
    private boolean systemLevel;

    /** Variable name -> new value, or DELETED, not yet written. */
    private Hashtable changes = new Hashtable();
    private static final Object DELETED = new Object();

    /**
     * @param systemLevel true for the system's variables, false for the current user's
     */
    public WinNTEnvironmentVariableManager(boolean systemLevel)
    {
        this.systemLevel = systemLevel;
    }

    /**
     * Drops any changes not yet written.
     */
    protected void initializeImpl()
    {
        changes.clear();
    }

    /**
     * The registry holds the variable's whole value, so a new variable needs no reference to an
     * outer one.
     */
    protected String getEchoCommandString(String variableName)
    {
        return "";
    }

    public String getCommentString()
    {
        return "";
    }

    public boolean variableExists(String variableName)
    {
        return getVariable(variableName) != null;
    }

    public String getVariable(String variableName)
    {
        Object value = changes.get(variableName);
        if (value == null)
            return ntGetVariable(systemLevel, variableName);
        return value == DELETED ? null : (String)value;
    }

    public void setVariable(String variableName, String variableValue)
    {
        changes.put(variableName, variableValue == null ? DELETED : variableValue);
    }

    public void deleteVariable(String variableName)
    {
        changes.put(variableName, DELETED);
    }

    /**
     * Writes the changes to the registry.
     */
    public void makeUpdatePersistent() throws IOException
    {
        Enumeration names = changes.keys();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            Object value = changes.get(name);
            ntSetVariable(systemLevel, name, value == DELETED ? null : (String)value);
        }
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

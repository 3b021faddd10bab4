package com.installshield.wizard.platform.hpux.service.system;

import com.installshield.wizard.platform.common.environment.GenericEnvironmentVariableManager;

import java.util.Hashtable;

/**
 * The environment variables of this process: those it was started with (System.getenv) as
 * changed through any manager of this kind. Java cannot change the real process environment, so
 * the changes are kept here, shared by all such managers, for as long as the process runs.
 */
public class ProcessEnvironmentVariableManager extends GenericEnvironmentVariableManager {
    /** Variable name -> new value, or DELETED. */
    private static final Hashtable changes = new Hashtable();
    private static final Object DELETED = new Object();

    protected void initializeImpl() {
        // nothing to load: the environment is read when a variable is asked for
    }

    /**
     * The process holds real values, never references to an outer value, so there is no echo.
     */
    protected String getEchoCommandString(String variableName) {
        return "";
    }

    public String getCommentString() {
        return "";
    }

    public boolean variableExists(String variableName) {
        return getVariable(variableName) != null;
    }

    public String getVariable(String variableName) {
        Object value = changes.get(variableName);
        if (value == null) {
            return System.getenv(variableName);
        }
        return value == DELETED ? null : (String)value;
    }

    /** A null value deletes the variable. */
    public void setVariable(String variableName, String variableValue) {
        changes.put(variableName, variableValue == null ? DELETED : variableValue);
    }

    public void deleteVariable(String variableName) {
        changes.put(variableName, DELETED);
    }

    public void makeUpdatePersistent() {
        // the changes hold for this process only; there is nothing to write
    }
}

package com.installshield.wizard.platform.common.environment;

import java.util.Hashtable;

/**
 * A manager of real values (no echo reference, no comment syntax) whose changes are held in a map
 * given by the subclass, over a read of the variables not changed here.
 */
public abstract class PendingChangesEnvironmentVariableManager extends GenericEnvironmentVariableManager {
    /** Marks a deleted variable in the changes. */
    protected static final Object DELETED = new Object();

    /** key(name) -> new value, or DELETED. */
    protected final Hashtable changes;

    /**
     * The map comes from the subclass and may be shared by many instances; the process managers
     * pass one static map.
     */
    protected PendingChangesEnvironmentVariableManager(Hashtable changes) {
        this.changes = changes;
    }

    /** The value of a variable not changed here, or null. */
    protected abstract String readVariable(String variableName);

    /** The key a variable's change is held under: here the name as given. */
    protected String key(String variableName) {
        // Subclasses may override this; the upper-cased keys make "Path" and "PATH" share one
        // change. readVariable still gets the name as given.
        return variableName;
    }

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
        Object value = changes.get(key(variableName));
        // Hashtable holds no null values, so null here means "not changed here", and DELETED marks
        // a deletion.
        if (value == null) {
            return readVariable(variableName);
        }
        return value == DELETED ? null : (String)value;
    }

    /** A null value deletes the variable. */
    public void setVariable(String variableName, String variableValue) {
        // A null value would make Hashtable.put throw, so it is stored as DELETED.
        changes.put(key(variableName), variableValue == null ? DELETED : variableValue);
    }

    public void deleteVariable(String variableName) {
        changes.put(key(variableName), DELETED);
    }
}

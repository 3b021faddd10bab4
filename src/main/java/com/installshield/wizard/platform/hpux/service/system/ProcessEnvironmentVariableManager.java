package com.installshield.wizard.platform.hpux.service.system;

import com.installshield.wizard.platform.common.environment.PendingChangesEnvironmentVariableManager;

import java.util.Hashtable;

/**
 * The environment variables of this process: those it was started with (System.getenv) as
 * changed through any manager of this kind. Java cannot change the real process environment, so
 * the changes are kept here, shared by all such managers, for as long as the process runs.
 */
public class ProcessEnvironmentVariableManager extends PendingChangesEnvironmentVariableManager {
    /**
     * Static, so every instance shares it for the life of the JVM; initializeImpl does not clear
     * it.
     */
    private static final Hashtable CHANGES = new Hashtable();

    public ProcessEnvironmentVariableManager() {
        super(CHANGES);
    }

    protected void initializeImpl() {
        // nothing to load: the environment is read when a variable is asked for
    }

    protected String readVariable(String variableName) {
        // Returns null when the variable is unset.
        return System.getenv(variableName);
    }

    /**
     * The changes are seen only by readers in this JVM.
     */
    public void makeUpdatePersistent() {
        // the changes hold for this process only; there is nothing to write
    }
}

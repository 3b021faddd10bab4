package com.installshield.wizard.platform.hpux.service.system;

/**
 * Reads the environment of this process on HP-UX.
 */
public class HpuxEnvironment {
    /**
     * @return the variable's value in this process, with the changes made through
     * ProcessEnvironmentVariableManager; null if it is not set
     */
    public static String getProcessEnvironmentVariable(String variableName) {
        // A new manager still sees changes made through any other one, because they all share one
        // static map.
        return new ProcessEnvironmentVariableManager().getVariable(variableName);
    }
}

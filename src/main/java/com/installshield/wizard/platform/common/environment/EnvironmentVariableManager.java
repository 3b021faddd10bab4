package com.installshield.wizard.platform.common.environment;

import java.io.IOException;

/**
 * Reads and changes the environment variables kept in one place (a shell
 * script, a registry, ...). Changes are held until makeUpdatePersistent.
 */
public interface EnvironmentVariableManager {
    
    /**
     * Loads the current variables; must be called before any other method.
     */
    public void initialize() throws IOException;
    
    public boolean variableExists(String variableName);
    
    /**
     * Returns the stored value, or null if the variable is not kept here.
     */
    public String getVariable(String variableName);
    
    /**
     * Like every change method here, this reaches the store only at makeUpdatePersistent, and
     * initialize must have run first.
     */
    public void setVariable(String variableName, String variableValue);
    
    /**
     * Deletion is also held until makeUpdatePersistent.
     */
    public void deleteVariable(String variableName);
    
    public void appendVariable(String variableName, String variableValue, String delimiter);
    
    public void unAppendVariable(String variableName, String variableValue, String delimiter);
    
    public void prependVariable(String variableName, String variableValue, String delimiter);
    
    public void unPrependVariable(String variableName, String variableValue, String delimiter);
    
    /**
     * Writes the changes made since initialize to their store.
     */
    public void makeUpdatePersistent() throws IOException;
    
    /**
     * Returns the text that starts a comment line in this manager's script.
     */
    public String getCommentString();
}

package com.installshield.wizard.platform.common.environment;

import com.installshield.wizard.service.ServiceException;

import java.io.IOException;
import java.util.Vector;

/**
 * Keeps several environment variable managers in order (for example one per
 * shell startup file) and applies every change to all of them. A read returns
 * the first non-null value, in the order the managers were added.
 */
public class EnvironmentVariableManagerGroup {
    /**
     * Order matters: reads return the value of the earliest added manager that holds the variable.
     */
    private Vector managers = new Vector();
    
    public void add(EnvironmentVariableManager manager) {
        managers.addElement(manager);
    }
    
    private EnvironmentVariableManager getManager(int i) {
        return (EnvironmentVariableManager)managers.elementAt(i);
    }
    
    /**
     * A value held by a later manager is hidden by an earlier one. An empty group returns null.
     */
    public String getVariable(String variableName) {
        for (int i = 0; i < managers.size(); i++) {
            String value = getManager(i).getVariable(variableName);
            if (value != null)
                return value;
        }
        return null;
    }
    
    /**
     * Every manager gets the change, including those that did not hold the variable before.
     */
    public void setVariable(String variableName, String variableValue) {
        for (int i = 0; i < managers.size(); i++)
            getManager(i).setVariable(variableName, variableValue);
    }
    
    public void deleteVariable(String variableName) {
        for (int i = 0; i < managers.size(); i++)
            getManager(i).deleteVariable(variableName);
    }
    
    public void appendVariable(String variableName, String variableValue, String delimiter) {
        for (int i = 0; i < managers.size(); i++)
            getManager(i).appendVariable(variableName, variableValue, delimiter);
    }
    
    public void unAppendVariable(String variableName, String variableValue, String delimiter) {
        for (int i = 0; i < managers.size(); i++)
            getManager(i).unAppendVariable(variableName, variableValue, delimiter);
    }
    
    public void prependVariable(String variableName, String variableValue, String delimiter) {
        for (int i = 0; i < managers.size(); i++)
            getManager(i).prependVariable(variableName, variableValue, delimiter);
    }
    
    public void unPrependVariable(String variableName, String variableValue, String delimiter) {
        for (int i = 0; i < managers.size(); i++)
            getManager(i).unPrependVariable(variableName, variableValue, delimiter);
    }
    
    /**
     * Persists every manager; a failing one does not stop the others, and the
     * first failure is then thrown as a ServiceException.
     */
    public void makeUpdatePersistent() throws ServiceException {
        IOException failure = null;
        // All managers are tried even after one fails, so one store that cannot be written does
        // not leave the others unwritten.
        for (int i = 0; i < managers.size(); i++) {
            try {
                getManager(i).makeUpdatePersistent();
            }
            catch (IOException e) {
                // Only the first failure is reported; later ones are dropped.
                if (failure == null)
                    failure = e;
            }
        }
        // An empty group, or one where every write succeeded, returns without throwing.
        if (failure != null)
            throw new ServiceException(failure);
    }
}

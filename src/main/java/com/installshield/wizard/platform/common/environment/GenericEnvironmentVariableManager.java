package com.installshield.wizard.platform.common.environment;

import java.io.IOException;

/**
 * Partial EnvironmentVariableManager implementation that is
 * independent of any file system characteristic. This class
 * will be suitable for extension into full manager
 * implementations for a variety environments.
 */
public abstract class GenericEnvironmentVariableManager implements EnvironmentVariableManager {
    private boolean initialized = false;
    
    protected abstract void initializeImpl() throws IOException;
    protected abstract String getEchoCommandString(String variableName);
    
    /**
     * initialized is only set when initializeImpl returns normally; on IOException it stays false.
     */
    public final void initialize() throws IOException {
        initializeImpl();
        this.initialized = true;
    }
    
    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * For a new variable the stored value starts with the echo reference, so the existing shell
     * value is kept: with echo `echo $P` and ":", appending "/x" gives "`echo $P`:/x".
     */
    public void appendVariable(String variableName, String variableValue, String delimiter) {
        if (variableExists(variableName)) {
            setVariable(variableName, getVariable(variableName) + makeDelimiter(delimiter) + variableValue);
        }
        else {
            // get the echo command text for this environment
            String echoPart = getEchoCommandString(variableName);
            if (echoPart != null && echoPart.length() > 0)
                echoPart = echoPart + makeDelimiter(delimiter);

            setVariable(variableName, echoPart + variableValue);
        }
    }

    /**
     * Removal only looks after the echo reference; if the echo string is not found, startIndex is
     * -1 and nothing changes.
     */
    public void unAppendVariable(String variableName, String variableValue, String delimiter) {
        if (!variableExists(variableName)) {
            return;
        }
        String currValue = getVariable(variableName);

        // Get the standard env variable command string. This will typically
        // be the string that is returned from echo $DISPLAY
        // First, check to see if the command string actually exists.

        String echo = getEchoCommandString(variableName);

        // set the start point for removing text to skip the initial
        // command string.
        int startIndex = 0;
        if (echo != null && echo.length() != 0) {
            startIndex = currValue.indexOf(echo);
        }

        // only if we have 0 or a positive value of startIndex will we
        // have text following the command string. If this is true,
        // then search for the offending text.

        if (startIndex >=0 ) {
            // Moves the search start past the echo text, so a matching value inside or before it
            // is never removed.
            startIndex += getEchoCommandString(variableName).length();

            String newValue = removeAppendedEnvVar(currValue, variableValue,
                                                   delimiter, startIndex);
            // An empty result deletes the variable instead of storing an empty value.
            if (newValue == null || newValue.length() == 0) {
                deleteVariable(variableName);
            }
            else {
                setVariable(variableName,newValue);
            }
        }
    }

    /**
     * Mirrors appendVariable with the echo reference at the end: "/x" with ":" gives "/x:`echo
     * $P`".
     */
    public void prependVariable(String variableName, String variableValue, String delimiter) {
        if (variableExists(variableName)) {
            setVariable(variableName, variableValue + makeDelimiter(delimiter) + getVariable(variableName));
        }
        else {
            String echoPart = getEchoCommandString(variableName);
            if (echoPart != null && echoPart.length() > 0)
                echoPart = makeDelimiter(delimiter) + echoPart;

            // append to command string if present
            setVariable(variableName, variableValue + echoPart );
        }
    }

    public void unPrependVariable(String variableName, String variableValue, String delimiter) {
        if (!variableExists(variableName)) {
            return;
        }
        String currValue = getVariable(variableName);

        // Get the standard env variable command string. This will typically
        // be the string that is returned from echo $DISPLAY
        // First, check to see if the command string actually exists.

        String echo = getEchoCommandString(variableName);

        // set the stop point for searching for the string to stop when
        // the variable text begins.
        int stopIndex = currValue.length();
        if (echo != null && echo.length() != 0) {
            stopIndex = currValue.indexOf(echo);
        }

        // only if we have 0 or a positive value of stopIndex will we
        // have text preceding the command string. If this is true,
        // then search for the offending text.

        if (stopIndex >=0 ) {
            // We actually have text preceding the command string. 
            // Add in the length of the command string needed.

            stopIndex += getEchoCommandString(variableName).length();

            String newValue = removePrependedEnvVar(currValue, variableValue,
                                                    delimiter, stopIndex);
            if (newValue == null || newValue.length() == 0) {
                deleteVariable(variableName);
            }
            else {
                setVariable(variableName,newValue);
            }
        }
    }

    // helper methods for the unAppend and unPrepend methods.
    
    private String makeDelimiter(String delimiter) {
        // A null delimiter is joined as nothing, so values are concatenated directly.
        return delimiter == null ? "" : delimiter;
    }

    private String removeAppendedEnvVar(String currValue, String removeValue,
                                        String delimiter,
                                        int startIndex) {
        
        String newValue = "";
        int index = -1;
        int length = 0;

        // if  a delimiter has been specified, look for the variable value
        // with the delimiter preceding the value. If not found,
        // or if no delimiter specified, then try to remove the value
        // alone.
        if (delimiter != null && delimiter.length() > 0) {
            // The delimiter is tried first so that ":/x" is removed as a unit and no doubled
            // delimiter is left; only the first whole entry (followed by the delimiter or the
            // end) at or after startIndex is removed, so ":/x/bin" is not taken for ":/x".
            index = (currValue + delimiter).indexOf((delimiter+removeValue+delimiter), startIndex);
            if (index >= 0) {
                length = removeValue.length()+delimiter.length();
            }
            else {
                index = currValue.indexOf(removeValue, startIndex);
                if (index >= 0) {
                    length = removeValue.length();
                }
            }
        }
        else {
            index = currValue.indexOf(removeValue, startIndex);
            length = removeValue.length();
        }
    
        // If we found an instance of the variable value, then remove it.
        // If the index value is < 0 or less than startIndex then
        // we have not found any variable values at the correct location.
        if ((index >=0) && (index >= startIndex)) {
            // found the value. Remove it.
            newValue = currValue.substring(0, index);
            // Example: "`echo $P`:/a:/x" with ":/x" removed gives "`echo $P`:/a".
            newValue = newValue + currValue.substring(index+length);
        }
        else {
            // currValue is unchanged
            newValue = currValue;
        }
        return newValue;
    }

    private String removePrependedEnvVar(String currValue, String removeValue,
                                         String delimiter,
                                         int stopIndex) {
        
        String newValue = "";
        int index = -1;
        int length = 0;

        // if  a delimiter has been specified, look for the variable value
        // with the delimiter following the value. If not found,
        // or if no delimiter specified, then try to remove the value
        // alone.
        if (delimiter != null && delimiter.length() > 0) {
            // This search starts at 0, and only a match ending at or before stopIndex is removed;
            // a later duplicate is never reached. Only a whole entry (at the start or after the
            // delimiter) matches, so "/b/x:" is not taken for "/x:".
            index = (delimiter + currValue).indexOf((delimiter+removeValue+delimiter));
            if (index >= 0) {
                length = removeValue.length()+delimiter.length();
            }
            else {
                index = currValue.indexOf(removeValue);
                if (index >= 0) {
                    length = removeValue.length();
                }
            }
        }
        else {
            index = currValue.indexOf(removeValue);
            length = removeValue.length();
        }
    
        // If we found an instance of the variable value, then remove it.
        // If the index value is < 0 or (index+length) is greater than
        // stopIndex then we have not found any variable values at the
        // correct location.
        if ((index >=0) && ((index+length) <= stopIndex)) {
            // found the value. Remove it.
            newValue = currValue.substring(0, index);
            // Example: "/x:/a:`echo $P`" with "/x:" removed gives "/a:`echo $P`".
            newValue = newValue + currValue.substring(index+length);
        }
        else {
            // currValue is unchanged
            newValue = currValue;
        }
        return newValue;
    }
}

/*
 * Produces Bourne-shell text for the environment section kept by ScriptEnvironmentVariableManager,
 * and names the backup copy of the script. writeVariable emits an assignment and an export. When
 * the stored value refers to the variable through its backtick echo reference, the assignment is
 * guarded by an empty-value test. getBackupFileName scans the script's directory for names that
 * match the script name followed by any text and carry a number between '~' marks. It builds a
 * name from the highest such number, or 0 if none is found.
 */
package com.installshield.wizard.platform.common.environment;

import com.installshield.util.FileUtils;
import com.installshield.util.regex.RegexUtil;
import com.zerog.interfaces.util.regex.RegExprSyntaxException;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * EnvironmentVariableManager extension for B-type shells.
 */
public class BourneShellManager extends ScriptEnvironmentVariableManager {

    public BourneShellManager(String scriptFile) {
        super(scriptFile);
    }

    public String getCommentString() {
        return "#";
    }
    
    protected String writeVariable(String variableName, String valueWithEcho, String valueWithoutEcho) {
        StringBuffer buffer = new StringBuffer();
        
        // no echo reference in the value -> plain assignment
        if (valueWithEcho.equals(valueWithoutEcho)) {
            buffer.append(variableName).append("=").append(valueWithoutEcho).append(lineSeparator);
        }
        else {
            // The value contains a self-reference, so when the current value is empty the
            // echo-free form is used; appending /opt/bin to an empty PATH then gives PATH=/opt/bin
            // with no stray delimiter in front.
            buffer.append("if [ -z ").append("\"").append(getEchoCommandString(variableName)).append("\"").append(" ]").append(lineSeparator);
            buffer.append("then").append(lineSeparator);
            buffer.append(variableName).append("=").append(valueWithoutEcho).append(lineSeparator);
            buffer.append("else").append(lineSeparator);
            buffer.append(variableName).append("=").append(valueWithEcho).append(lineSeparator);
            buffer.append("fi").append(lineSeparator);
        }
        
        // Written after either branch, so child processes of the shell inherit the value.
        buffer.append("export").append(spaceSeparator).append(variableName).append(lineSeparator);
        return buffer.toString();
    }
    
    /**
     * Must equal the text GenericEnvironmentVariableManager embeds and getValueWithoutEcho strips,
     * because both compare it character for character.
     */
    protected String getEchoCommandString(String variableName) {
        return "`echo $" + variableName + "`";
    }
    
    protected String getBackupFileName(String parent, String file) {
        int backupNo = getCurrentBackupLevel(parent, file);
        // With profile~0~ and profile~2~ present, this yields profile~2~ in the same directory.
        return FileUtils.createFileName(parent, file + "~" + backupNo + "~");
    }
    
    private int getCurrentBackupLevel(String parent, String file) {
        int max = 0;
        String rex = file + ".*";
        File filDir = new File(parent);
        String[] files = filDir.list();
        Vector filtered = new Vector();
        
        try {
            for (int i=0; i<files.length; i++)
                if (RegexUtil.getInstance().matches(files[i], rex))
                    filtered.addElement(files[i]);
            
            Enumeration e = filtered.elements();
            StringTokenizer tokens = null;
            int backupNo = 0;
            
            while (e.hasMoreElements()) {
                // profile~3~ splits into the tokens profile and 3; a name with no '~', such as
                // profile itself, has only one token and is skipped below.
                tokens = new StringTokenizer((String)e.nextElement(), "~");
                try {
                    // name portion
                    tokens.nextToken();
                    // backup level portion
                    backupNo = Integer.parseInt(tokens.nextToken());
                    if (backupNo > max)
                        max = backupNo;
                }
                catch (NoSuchElementException nse) {
                    continue;
                }
                catch (NumberFormatException nfe) {
                    // not a backup level
                    continue;
                }
            }
        }
        catch (RegExprSyntaxException res) {
            // something is wrong with the rex -> don't increment
        }
    
        return max;
    }
}

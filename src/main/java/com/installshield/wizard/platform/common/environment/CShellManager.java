/*
 * Produces C-shell text for the environment section kept by ScriptEnvironmentVariableManager, and
 * names the backup copy of the script. writeVariable emits setenv lines. When the stored value
 * refers to the variable through its backtick echo reference, they are guarded by a
 * defined-variable test. Backup naming uses the same directory scan as the Bourne variant: the
 * highest number found between '~' marks after the script name, or 0.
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
 * EnvironmentVariableManager extension for C-type shells.
 */
public class CShellManager extends ScriptEnvironmentVariableManager {
    
    public CShellManager(String scriptFile) {
        super(scriptFile);
    }
    
    public String getCommentString() {
        return "#";
    }
    
    protected String writeVariable(String variableName, String valueWithEcho, String valueWithoutEcho) {
        StringBuffer buffer = new StringBuffer();
        
        // no echo reference in the value -> plain setenv
        if (valueWithEcho.equals(valueWithoutEcho)) {
            buffer.append("setenv").append(spaceSeparator).append(variableName).append(spaceSeparator).append(valueWithoutEcho).append(lineSeparator);
        }
        else {
            // $?NAME is 0 only when NAME is undefined, so the echo-free value is used only then; a
            // defined but empty variable still takes the else branch with the self-reference.
            buffer.append("if ( $?" + variableName + " == 0 ) ").append("then").append(lineSeparator);
            buffer.append("setenv").append(spaceSeparator).append(variableName).append(spaceSeparator).append(valueWithoutEcho).append(lineSeparator);
            buffer.append("else").append(lineSeparator);
            buffer.append("setenv").append(spaceSeparator).append(variableName).append(spaceSeparator).append(valueWithEcho).append(lineSeparator);
            buffer.append("endif").append(lineSeparator);
        }
        
        // No separate export step is written: setenv already places the variable in the
        // environment passed to child processes.
        return buffer.toString();
    }
    
    protected String getEchoCommandString(String variableName) {
        // Must match, character for character, the text the generic manager embeds and
        // getValueWithoutEcho strips.
        return "`echo $" + variableName + "`";
    }
    
    protected String getBackupFileName(String parent, String file) {
        int backupNo = getCurrentBackupLevel(parent, file);
        // The number is reused, not incremented: with profile~1~ present the result is profile~1~.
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
                // A name like profile~4~ gives the tokens profile and 4; parse failures and
                // single-token names leave max unchanged.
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

/*
 * Maintains environment variables by editing a DOS batch startup script whose path is handed to
 * the base class. The base class drives the script editing and calls back into the hooks
 * overridden here for the comment marker, variable expansion, the emitted SET lines and backup
 * file names. Every set or delete also flags the system as needing a reboot through the shared
 * Win32 system utility service. Backups take the script's base name with the next free numeric
 * extension.
 */
package com.installshield.wizard.platform.win32.environment;

import com.installshield.util.FileUtils;
import com.installshield.util.regex.RegexUtil;
import com.installshield.wizard.platform.common.environment.ScriptEnvironmentVariableManager;
import com.installshield.wizard.platform.win32.Win32SystemUtilServiceImpl;
import com.zerog.interfaces.util.regex.RegExprSyntaxException;

import java.io.File;

public class AutoexecEnvironmentVariableManager extends ScriptEnvironmentVariableManager
{
    private Win32SystemUtilServiceImpl systemUtilSvc = null;


    public AutoexecEnvironmentVariableManager(Win32SystemUtilServiceImpl systemUtilSvc,
                                                               String autoexecPath)
    {
        super(autoexecPath);
        this.systemUtilSvc = systemUtilSvc;
    }

    public String getCommentString() {   return "REM";   }

    public void setVariable(String variableName, String variableValue )
    {
        // The script change happens first, and the reboot flag is then set with any exception
        // swallowed, so a failure there never undoes the variable write or reports against it.
        super.setVariable(variableName, variableValue);
        
        // changing environment variables may require a reboot
            try{systemUtilSvc.setRebootRequired(true);}catch(Exception e){}        
    }

    public void deleteVariable(String variableName)
    {
        super.deleteVariable(variableName);

        // changing environment variables may require a reboot
        try{systemUtilSvc.setRebootRequired(true);}catch(Exception e){}        
    }

    protected  String writeVariable(String variableName, String valueWithEcho, String valueWithoutEcho)
    {
        StringBuffer scriptLine = new StringBuffer();

        // When both values match, a single SET line is enough; otherwise a batch conditional picks
        // one value when the script runs, based on whether the variable is already empty.
        if(valueWithEcho.equals(valueWithoutEcho))
        {
            scriptLine.append("SET " + variableName + "=" + valueWithEcho + lineSeparator);
        }
        else
        {
            // The x...x wrapping keeps the comparison valid when %NAME% expands to nothing. For
            // FOO the test reads "if x%FOO%x == xx", which is true only for an empty FOO and jumps
            // to NO_FOO to set valueWithoutEcho; otherwise valueWithEcho is set and GOTO END_FOO
            // skips the second SET. The labels carry the variable name so blocks for different
            // variables do not clash.
            scriptLine.append("if x" + getEchoCommandString(variableName) + "x == xx GOTO NO_" + variableName + lineSeparator);
            scriptLine.append("SET " + variableName + "=" + valueWithEcho + lineSeparator);
            scriptLine.append("GOTO END_" + variableName + lineSeparator);
            scriptLine.append(":NO_" + variableName + lineSeparator);
            scriptLine.append("SET " + variableName + "=" + valueWithoutEcho + lineSeparator);
            scriptLine.append(":END_" + variableName + lineSeparator);
        }

        return scriptLine.toString();        
    }

    protected String getEchoCommandString(String variableName)
    {
        return "%" + variableName + "%";
    }
    
    protected String getBackupFileName(String parent, String file)
    {
        String fileNoExt = file;
        // Only the last extension is stripped, so AUTOEXEC.BAT becomes AUTOEXEC, and a name
        // without a dot is used whole.
        int dotIndex = file.lastIndexOf(".");
        if( dotIndex >= 0)
            fileNoExt = file.substring(0, dotIndex);

        int backupNo = getCurrentBackupLevel(parent, fileNoExt);
        // Example: with AUTOEXEC.1 and AUTOEXEC.3 already in the directory, the current level is 3
        // and the backup is named AUTOEXEC.4; with none present it is AUTOEXEC.1.
        return FileUtils.createFileName(parent, fileNoExt + "." + (backupNo + 1));
    }
    
    
    private int getCurrentBackupLevel(String parent, String fileNoExt)
    {
        int max = 0;
        String rex = fileNoExt + "\\.[0-9]+";
        File parentDir = new File(parent);
        // File.list returns null when parent is not a readable directory, so parent must name an
        // existing directory here.
        String[] files = parentDir.list();   
        
        try{
            for(int i = 0; i < files.length; i++)
            {
                if(RegexUtil.getInstance().matches(files[i], rex))
                {
                    int index = files[i].lastIndexOf(".");

                    if( index >= 0)
                    {
                        try{
                            // A suffix too large for an int raises NumberFormatException and that
                            // file is ignored; max stays 0 if nothing matches or the regex is
                            // rejected.
                            int backupLevel = Integer.parseInt(files[i].substring(index + 1));
                            if( backupLevel > max)
                                max = backupLevel;
                        }catch(NumberFormatException nfe){}
                    }                
                }
            }
        }catch(RegExprSyntaxException ex){}
        
        return max;        
    }
    
}

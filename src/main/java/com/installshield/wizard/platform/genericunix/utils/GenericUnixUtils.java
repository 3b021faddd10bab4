package com.installshield.wizard.platform.genericunix.utils;

import com.installshield.util.CommandUtils;
import com.installshield.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class GenericUnixUtils
{
    /**
     * Shell script support file used to interact with native 
     * objects via shell interface.
     */
    private static final String guShellScriptSupport = "gushellsupport.sh";
    
    /**
     * Script to be executed as product launcher.
     */	
    private static final String guLauncherScript = "scriptlauncherstub.sh";
    
    /**
     * Locked file support file used to delete files on 
     * exit of the java virtual machine.
     */
    private static final String gulockedFileSupport = "gulf.sh";

    /**
     * The verify.jar classfiles.
     */
	private static final String verifyJar = "Verify.jar";

	/**
     * The pathname to the locked file handler shell script. This value is
     * initialized when the script is copied into the temp directory.
     */
    private static String gulfHandler;

    
    /**
     * Return the Shell script support file name.
     */
    public static String getGenericUnixShellScriptSupport(){
        return guShellScriptSupport;
    }

    /**
     * Return the resource home directory for the Generic UNIX service.
     */
    public static String getGenericUnixServiceResHome()
    {
        // Relative resource path with a trailing slash; file names are appended directly, for
        // example reslib/genericunixppk/gulf.sh.
        return "reslib/genericunixppk/";
    }

    /**
     * Return the file name of the locked files handling script.
     */
    public static String getGenericUnixLockedFileSupport(){
        return gulockedFileSupport;
    }

	/**
	* Return product launcher resource
	*/
	public static String getPlatformLauncherResource(){
		return  getGenericUnixServiceResHome() + guLauncherScript;
	}
	
	/**
	* Return verify.jar resource
	*/
	public static String getVerifyClassResource(){
		return getGenericUnixServiceResHome() + verifyJar;
	}


    /**
     * Copy the locked files handler script into a temp file, which is
     * invoked to handle the deletion of "locked" files, and maintain its
     * name so that it can be used for the duration of the installer VM. 
     */
    public static void initializeLockedFilesHandlerSupport(URL resource, String handler)
    	throws IOException
    {
        // With a null resource, an earlier handler name is reused; if there was none, the later
        // calls receive null.
        if (resource != null) {
            gulfHandler = FileUtils.createTempFile(resource,handler);
        }
	        
        // Clears the path from the temp-file bookkeeping so it is not removed on exit, and the
        // script can run after the VM stops.
        FileUtils.clearTempFile(gulfHandler); // clear the file from previous uses.

        // clear the temp directory each new instance.
		FileUtils.clearTempFile(new File(gulfHandler).getParent());	     
        // give the file the necessary permissions to execute, and wait for chmod to end
        try{
            CommandUtils.executeCommand("sh",new String[]{"-c","chmod 744 "+gulfHandler});
        }catch(InterruptedException ex){}
    } 
    /**
     * return the file name of the locked files handling script.
     */ 
    public static String getgulfHandler(){
	return gulfHandler;
    }  

    /**
     * Conditional debug
     * To turn on, define the system property "genericunix.debug" to have any
     * value. For example, add the following to your java command line:
     *   -Dgenericunix.debug=true
     * 
     */
    public static void debug(String m){
        // Any value switches it on, even "false".
        if (System.getProperty("genericunix.debug") != null) {
            System.out.println("gu.dbg: " + m);
        }
    } 
}

package com.installshield.wizard.platform.genericunix.service.system;

import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.ProcessExecException;
import com.installshield.wizard.platform.common.environment.BourneShellManager;
import com.installshield.wizard.platform.common.environment.CShellManager;
import com.installshield.wizard.platform.common.environment.EnvironmentVariableManager;
import com.installshield.wizard.platform.common.environment.EnvironmentVariableManagerGroup;
import com.installshield.wizard.platform.genericunix.GenericUnixPlatform;
import com.installshield.wizard.platform.genericunix.utils.GenericUnixShellInterface;
import com.installshield.wizard.platform.genericunix.utils.GenericUnixUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;

/**
 * The UNIX SystemUtilService implementation. This class is also registered as
 * the locked files handler, to handle deletion of files on UNIX which are 
 * being reserved for use by the JVM (since it can't be notified when the 
 * JVM is finished with them). It writes the names of files which are to be 
 * deleted upon exit to a temp file, and calls into a shell script which handles
 * removal of all the files.
 */
public class GenericUnixSystemUtilServiceImpl extends PureJavaSystemUtilServiceImpl
{
    /**
     * Bourne and C shell startup files, system-wide for scope 1 and relative to the user's home
     * for scope 2.
     */
    private static final String systemCshScript = "/etc/csh.login";
    private static final String userCshScript = ".login";
    private static final String systemBourneScript = "/etc/profile";
    private static final String userBourneScript = ".profile";
    /**
     * Built lazily on first use per scope and shared by every instance, so edits from all callers
     * reach the same managers before cleanup persists them.
     */
    private static EnvironmentVariableManagerGroup userEnvVarGroup;
    private static EnvironmentVariableManagerGroup systemEnvVarGroup;
    /**
     * Static guard so the startup files are persisted only once, even if cleanup runs more than
     * once in the VM.
     */
    private static boolean envVarsCleanedUp = false;


    /**
     * Returns the level of support this service provides to the underlying
     * platform.
     */
    public int getSystemCompatibility() {
        return GenericUnixPlatform.getSystemCompatibility();
    }

    /**
     * Initialization step. This step initializes the 
     * <code>GenericUnixShellInterface</code> with the shell script that is 
     * used to implement some of the functionality of this service, sets up 
     * the locked files handler script, and registers this service as the 
     * locked files handler.
     * @see com.installshield.wizard.platform.common.util.NativeObject
     */
    protected void initialized(){

        // The shell interface must be up before any environment lookup, since
        // getEnvironmentVariable goes through its native object.
        super.initialized();	
        try{
	    URL resource = getServiceResource(GenericUnixUtils.getGenericUnixServiceResHome()+GenericUnixUtils.getGenericUnixShellScriptSupport());
	    GenericUnixShellInterface.initialize(resource);
	    resource = getServiceResource(GenericUnixUtils.getGenericUnixServiceResHome()+GenericUnixUtils.getGenericUnixLockedFileSupport());
	    GenericUnixUtils.initializeLockedFilesHandlerSupport(resource, GenericUnixUtils.getGenericUnixLockedFileSupport());
	    // Registration happens only if both scripts were prepared; a failure leaves the default
	    // locked-files handling in place.
	    FileUtils.setLockedFilesHandler(this);
	}
	catch (Exception ex){
	    // Failures are printed rather than thrown, so the service still starts without the shell
	    // helpers.
	    System.out.println(LocalizedStringResolver.resolve(
		"com.installshield.wizard.platform.genericunix.i18n.GenericUnixResources",	
		"genericunix.scriptInitializationFailure",new String[]{SystemUtilService.NAME,GenericUnixUtils.getGenericUnixShellScriptSupport()}));
	    ex.printStackTrace();
	}
    }

    /**
     * Uses the <code>getEnvironmentVariable</code> method to call the shell 
     * wrapper support.
     * @throws ServiceException
     */
	public String getEnvironmentVariable(String variableName)
    throws ServiceException
	{
		try
		{
        	// If initialization failed the native object is null, and this call throws
        	// NullPointerException rather than ServiceException.
        	return GenericUnixShellInterface.getNativeObject()
        		.invokeMethod("getEnvironmentVariable",new String[]{variableName});
		}
		catch(ProcessExecException e)
		{
			throw new ServiceException(2,
				SystemUtilService.NAME+":Error invoking getEnvironmentVariable for "
				+variableName+" Got exception: "+e);
		}


	}

    /** @see com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl#getRawEnvironmentVariable*/
    public String getRawEnvironmentVariable(String variableName, int scope) throws ServiceException{
        verifyVariableName(variableName);
    	// A null group means the scope is not 2 and is not 1 run as root; the lookup then returns
    	// null.
    	EnvironmentVariableManagerGroup evmg = getEnvVarGroup(scope);
	if (evmg != null){
	    return evmg.getVariable(variableName);
	}
	return null;
    }

    /** @see com.installshield.wizard.service.system.SystemUtilService#setEnvironmentVariable*/
    public void setEnvironmentVariable(String name, String value)
    	throws ServiceException
    {
		// The two-argument form always targets the current user's startup files (scope 2).
		setEnvironmentVariable(name, value, 2);
    }

    /** @see com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl#setEnvironmentVariable*/
    public void setEnvironmentVariable(String variableName, String variableValue, 
		int scope) throws ServiceException{
        verifyVariableName(variableName);
    	EnvironmentVariableManagerGroup evmg = getEnvVarGroup(scope);
	// When the group is null the change is silently dropped, and no logout is requested.
	if (evmg != null){
	    evmg.setVariable(variableName, variableValue);
	    // Edits only take effect in new login shells, so the user must log out and back in.
	    setLogoutRequired(true);
	}
    }

    /** @see com.installshield.wizard.service.system.SystemUtilService#deleteEnvironmentVariable*/
    public void deleteEnvironmentVariable(String name)
	throws ServiceException {
		deleteEnvironmentVariable(name, 2);
    }

    /** @see com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl#deleteEnvironmentVariable*/
    public void deleteEnvironmentVariable(String variableName, int scope)
    	throws ServiceException{
        verifyVariableName(variableName);
	EnvironmentVariableManagerGroup evmg = getEnvVarGroup(scope);
	if (evmg != null){
	    evmg.deleteVariable(variableName);
	    setLogoutRequired(true);
	}
    }


    /** @see com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl#appendEnvironmentVariable*/
    public void appendEnvironmentVariable(String variableName, String variableValue, String separator, int scope) 
    throws ServiceException{
        verifyVariableName(variableName);
	EnvironmentVariableManagerGroup evmg = getEnvVarGroup(scope);
	if (evmg != null){
	    evmg.appendVariable(variableName, variableValue, separator);
	    setLogoutRequired(true);
	}
    }

    /** @see com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl#unAppendEnvironmentVariable*/
    public void unAppendEnvironmentVariable(String variableName, String variableValue, String separator, int scope) 
    throws ServiceException {
        verifyVariableName(variableName);
    	EnvironmentVariableManagerGroup evmg = getEnvVarGroup(scope);
	if (evmg != null){
	    evmg.unAppendVariable(variableName, variableValue, separator);
	    setLogoutRequired(true);
	}
    }

    /** @see com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl#prependEnvironmentVariable*/
    public void prependEnvironmentVariable(String variableName, String variableValue, String separator, int scope) 
    throws ServiceException{       
        verifyVariableName(variableName);
    	EnvironmentVariableManagerGroup evmg = getEnvVarGroup(scope);
	if (evmg != null){
	    evmg.prependVariable(variableName, variableValue, separator);
	    setLogoutRequired(true);
	}
    }

    /** @see com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl#unPrependEnvironmentVariable*/
    public void unPrependEnvironmentVariable(String variableName, String variableValue, String separator, int scope) 
    throws ServiceException{
        verifyVariableName(variableName);
    	EnvironmentVariableManagerGroup evmg = getEnvVarGroup(scope);
	if (evmg != null){
	    evmg.unPrependVariable(variableName, variableValue, separator);
	    setLogoutRequired(true);
	}
    }
    
    /**
     * Rejects null and empty names with error 399 before any startup file is touched.
     */
    private void verifyVariableName(String variableName) throws ServiceException{
        if ((variableName == null) || (variableName.length() == 0)){
            throw new ServiceException(399, LocalizedStringResolver.resolve(
               "com.installshield.wizard.platform.genericunix.i18n.GenericUnixResources","systemUtil.variableNameRequired"));
        }
    }
    /* (non-Javadoc)
     * @see com.installshield.wizard.service.system.SystemUtilService#cleanup()
     */
    public void cleanup() throws ServiceException
    {
		// Changes live only in the managers until here; skipping this step loses every set, append
		// and delete.
		if (!envVarsCleanedUp) {
			if (userEnvVarGroup != null)
				userEnvVarGroup.makeUpdatePersistent();

			if (systemEnvVarGroup != null)
				systemEnvVarGroup.makeUpdatePersistent();

			envVarsCleanedUp = true;
		}
		
		// shut down the shell
		GenericUnixShellInterface.shutDown();
    }

	
    /**
     * Get the EnvironmentVariableManagerGroup of environment variable managers
     * for the given scope (1 for all users when running as root, 2 for the
     * current user).
     */	 
	private EnvironmentVariableManagerGroup getEnvVarGroup(int scope)
	throws ServiceException {
		EnvironmentVariableManagerGroup evmg = null;
		EnvironmentVariableManager evm = null;
		try{
			// Scope 1 needs the root account; any other user gets null back even for scope 1.
			if(scope == 1 && System.getProperty("user.name").equals("root")){
				if (systemEnvVarGroup == null) {
					evmg = new EnvironmentVariableManagerGroup();
					// A missing startup file is skipped, and no new one is created; if neither
					// file exists the group stays empty. The group is kept only once it is complete.
					if(checkScriptFile(systemBourneScript)){
						evm = new BourneShellManager(systemBourneScript);		
						evm.initialize();
						evmg.add(evm);
					}
					if(checkScriptFile(systemCshScript)){
						evm = new CShellManager(systemCshScript);
						evm.initialize();
						evmg.add(evm);
					}
					systemEnvVarGroup = evmg;
				}
				evmg = systemEnvVarGroup;
			}
			else if(scope == 2){
				// Once created, the group is cached even if it is empty, so a startup file added
				// later is not picked up.
				if (userEnvVarGroup == null) {
					evmg = new EnvironmentVariableManagerGroup();
					String fileName = FileUtils.createFileName(System.getProperty("user.home"),userBourneScript);
					if(checkScriptFile(fileName)){
						evm = new BourneShellManager(fileName);		
						evm.initialize();
						evmg.add(evm);
					}
					fileName = FileUtils.createFileName(System.getProperty("user.home"),userCshScript);
					if(checkScriptFile(fileName)){
						evm = new CShellManager(fileName);
						evm.initialize();
						evmg.add(evm);
					}
					userEnvVarGroup = evmg;
				}
				evmg = userEnvVarGroup;
			}
	
		}catch(IOException ex){
		throw new ServiceException(ex);
		}

        return evmg;		
    }
    /**
     * Check that the specified script exists, and is writable if it exists.
     * 
     * @param scriptFile The name of the file containing the scripts used 
     * to set environment variables.
     * 
     * @returns true if the file containing the script exists and is writable,
     * false if it does not exist.
     * 
     * @throws ServiceException If the file containing the script exists, but 
     * is not writable.
     */
    private boolean checkScriptFile(String scriptFile) throws ServiceException{
    	boolean result = false;
	File f = new File(scriptFile);
	// A file that exists but cannot be written raises error 399 and aborts the whole group setup,
	// so the group is never filled.
	if(f.exists()){			
	    try{
		if(f.canWrite()){
		    result = true;
		}else{
		    throw new ServiceException(399, 
                    LocalizedStringResolver.resolve(
             	    "com.installshield.wizard.platform.genericunix.i18n.GenericUnixResources","systemUtil.cannotWriteScript",
		    		new String[]{scriptFile}));
		}
	    }catch(SecurityException ex){
		throw new ServiceException(ex); 
	    }
	}
	return result;
    } 

    /**
     * On UNIX, we have to delete files by passing the names of any files which
     * should be removed upon exit to a shell script. This method writes the
     * names of the registered files, the handler script itself and the list
     * files to a temp file, and launches the locked files handler script with
     * that list and the list of directories to recursively delete.
     */
    public void deleteFilesAfterExit(){
    	// Null if initialization failed; new File(null) then throws NullPointerException.
    	String gulf = GenericUnixUtils.getgulfHandler();
	
	if(!(new File(gulf)).exists()){
	if (System.getProperty("is.debug") != null){
	    System.out.println("Cleanup script does not exist: "+gulf);
	}
	    return;
	}
	// The handler script is taken off the list here and added as the last-but-two line of the list
	// file, so it deletes itself after use.
	removeFileToDeleteOnExit(gulf);
	// if we have directories to recursively delete on exit, do them too 
	String recurseFileName = writeDirsToDelete();
	
	// clear out the file of directories to recursively delete
	FileUtils.clearTempFile(recurseFileName);
	// The directory list file is never in the registered set, so it is deleted only by the script,
	// through its own line at the end of the list file.
	removeFileToDeleteOnExit(recurseFileName);
	
	
	Enumeration e = filesToDeleteOnExit();
	// The script is run when files or directories are queued.
	if (e.hasMoreElements() || new File(recurseFileName).length() > 0){
	    FileOutputStream out = null;
	    PrintWriter writer = null;
	    try {
	        // build a file with all of the file names in it to be passed to the
	        // script.
	        String tempname = FileUtils.createTempFile();
		out = new FileOutputStream(tempname);
		writer = new PrintWriter(out);
		while(e.hasMoreElements()){
		    String filename = (String)e.nextElement();
		    writer.println(filename);
		    // Each name is removed from the registry as it is written, so a later call does not
		    // pass it twice.
		    removeFileToDeleteOnExit(filename);
		}
		writer.println(gulf);
		// The list file names itself, so the script removes it along with everything else.
		writer.println(tempname);
		writer.println(recurseFileName);
		writer.flush();
		writer.close();
		writer=null;
		// Marks the list file as a temp file so it is not removed before the script reads it.
		FileUtils.clearTempFile(tempname);
		
		// Pass the name of the file containing the list of filenames to the
		// handler shell script on its command line
		StringBuffer cmdBuf = new StringBuffer(256);
		cmdBuf.append(gulf);
		cmdBuf.append(" -F ");
		cmdBuf.append(tempname);

		// An empty string means writing the directory list failed, so -R is left out.
		if(recurseFileName != null && recurseFileName.length()>0){		
		    cmdBuf.append(" -R ");
		    cmdBuf.append(recurseFileName);
		}
			
		// if this is to be run in debug mode, append the appropriate param.
		if (System.getProperty("is.debug") != null)
		cmdBuf.append(" -d");		
	    	String cmd = cmdBuf.toString();
		// The command is split on whitespace, so a path that contains spaces breaks the arguments;
		// the process is not waited for, so the script can outlive the VM.
		Runtime.getRuntime().exec(cmd); 
		// the handler script and the file of files to delete (variable 
		// "tempname" above) are themselves in the list given to the script.
		} catch (Exception ex){
		    ex.printStackTrace();
		} finally{
		    if(writer != null){
		       writer.close();
		    }
		}
	}
    }

    /* writes the names of all directories to be recursively deleted to a temp file */ 
    private String writeDirsToDelete(){	
   	FileOutputStream out = null;
	PrintWriter writer = null;
	// Stays empty if the temp file cannot be created; the caller then leaves out -R.
	String tempdirs = "";
	try {
	    Enumeration e = directoriesToRecursivelyDeleteOnExit();

	    // build a file with all of the directory names in it to be passed to the
	    // script.
	    tempdirs = FileUtils.createTempFile();
	    out = new FileOutputStream(tempdirs);
	    writer = new PrintWriter(out);

	    while(e.hasMoreElements()){
		String filename = (String)e.nextElement();
		writer.println(filename);
		// Directories are also taken off the plain-file registry so the list file does not name
		// them twice.
		removeFileToDeleteOnExit(filename);
	    }
	} catch (IOException e){	
	    if (System.getProperty("is.debug") != null){
	        System.out.println("Unable to write file containing directories to recursively delete: " + e);
		e.printStackTrace();
	    }
	} finally{
	    if(writer != null)
		writer.close();
	}
	return tempdirs;
    }
    
}

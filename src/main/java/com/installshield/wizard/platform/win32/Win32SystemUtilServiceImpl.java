package com.installshield.wizard.platform.win32;

import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.LockedFilesHandler;
import com.installshield.util.process.ExecuteProcessSupport;
import com.installshield.util.process.ProcessOutputTask;
import com.installshield.wizard.platform.common.environment.EnvironmentVariableManager;
import com.installshield.wizard.platform.win32.environment.AutoexecEnvironmentVariableManager;
import com.installshield.wizard.platform.win32.environment.ProcessEnvironmentVariableManager;
import com.installshield.wizard.platform.win32.environment.WinMEEnvironmentVariableManager;
import com.installshield.wizard.platform.win32.environment.WinNTEnvironmentVariableManager;
import com.installshield.wizard.platform.win32.environment.WindowsEnvironment;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl;
import com.installshield.wizard.service.system.SystemUtilService;
import com.installshield.wizard.service.system.SystemUtilServiceImplementor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class implements the <code>SystemUtilServiceImplementor</code> interface
 * for Windows platforms.  The class provides Windows specific 
 * system utility operations.
 *
 * @see com.installshield.wizard.service.system.SystemUtilServiceImplementor
 * @see com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl
 */
public class Win32SystemUtilServiceImpl extends PureJavaSystemUtilServiceImpl implements SystemUtilServiceImplementor,LockedFilesHandler {

    /**
     * service property
     */
    public static final String EXEC_PROCESS_SW_SHOW_PROPERTY_ID = "win32.process.extra.sw_show";

    /**
     * service property
     */
    public static final String EXEC_PROCESS_WORKGROUP = "win32.process.extra.workgroup";

    /**
     * service property
     */
    public static final int EXEC_PROCESS_SW_SHOWNORMAL = 1;

    /**
     * service property
     */
    public static final int EXEC_PROCESS_SW_SHOWMINIMIZED = 2;

    /**
     * service property
     */
    public static final int EXEC_PROCESS_SW_SHOWMAXIMIZED = 3;

    /**
     * service property
     */
    public static final int EXEC_PROCESS_SW_SHOWHIDDEN = 0;

	String cleanupEXE = "";

	private WinNTEnvironmentVariableManager ntUserEnvVarManager;
	private WinNTEnvironmentVariableManager ntSystemEnvVarManager;
	private WinMEEnvironmentVariableManager meEnvVarManager;
	private static AutoexecEnvironmentVariableManager autoexecEnvVarManager;
    private static boolean autoexecCleanedUp = false;
	private ProcessEnvironmentVariableManager processEnvVarManager;
	
	
    /**
     * Returns the compatibility of this service with the current platform.
     *
     * @return 5 if the platform is compatible, 0 otherwise
     */
    public int getSystemCompatibility() {
		int result = 0;
		
		//fail gracefully if no Win32Platform exists.
		try {
			if (Win32Platform.isCompatibleWith(1, 1)) {
				result = 5;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
    }
	
	/**
	 * Called after the service has been initialized.  As with other OS 
	 * specific services, the JNI DLL is loaded here and the native cleanup 
	 * executable is written out.  Any exceptions encountered are handled here 
	 * and are never thrown.
	 *
	 * @see com.installshield.util.LocalizedStringResolver#resolve(String, 
	 * String)
	 */
	protected void initialized() {
		super.initialized();
		
		// Use the platform-specific locked file handler
        FileUtils.setLockedFilesHandler(this);

		try {
			Win32Utils.loadDLL(getServiceResource(Win32Utils.getJNIDLLResourceName()), Win32Utils.getJNIDLLName());
			// The cleanup program is extracted only after the DLL has loaded. If loading fails,
			// the extraction is skipped and cleanupEXE stays empty.
			cleanupEXE = writeNativeCleanupEXE();
			// The extracted program is registered as a temp file so it is removed along with the
			// other temp files.
			FileUtils.clearTempFile(cleanupEXE);
		}
		catch (Exception ex) {
			System.out.println(LocalizedStringResolver.resolve(
				"com.installshield.wizard.platform.win32.i18n.Win32Resources", "serviceCannotLoadJniDll", new String[] {
					SystemUtilService.NAME,
					Win32Utils.getJNIDLLName()
				}));
			ex.printStackTrace();
		}
	}

    /**
	 * Cleans up the service when the application has terminated, making the 
	 * environment variable updates persistent.
     * @throws ServiceException if the operation is unable to complete
	 */
    public void cleanup() throws ServiceException {
    	try {
    		if (ntUserEnvVarManager != null)
    			ntUserEnvVarManager.makeUpdatePersistent();
    			
    		if (ntSystemEnvVarManager != null)
    			ntSystemEnvVarManager.makeUpdatePersistent();
    		
    		if (meEnvVarManager != null)
    			meEnvVarManager.makeUpdatePersistent();
    			
    		// The autoexec manager is static and shared by every instance, so it is made
    		// persistent at most once per run. The flag is set even when no manager was ever
    		// created.
    		if (!autoexecCleanedUp) {
				if (autoexecEnvVarManager != null)
    				autoexecEnvVarManager.makeUpdatePersistent();
    			autoexecCleanedUp = true;
    		}
    	} catch (IOException e) {
    		throw new ServiceException(e);
    	}
	}

	/**
     * Adds an environment variable at the default level.  This method replaces 
     * the variable if it already exists.
     *
     * @param   variableName  the variable name
     * @param   variableValue the variable's value
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
	 */
	public void setEnvironmentVariable(String variableName, String variableValue) throws ServiceException {
		// Level 2 is the default. On NT-family systems, any level other than 1 means the user
		// level.
		setEnvironmentVariable(variableName, variableValue, 2);
	}

    /**
	 * Adds an environment variable.  This method replaces the variable if 
	 * it already exists.
     *
     * @param   variableName  the variable name
     * @param   variableValue the variable's value
     * @param   level the system level for the variable
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
	public void setEnvironmentVariable(String variableName, String variableValue, int level) throws ServiceException {
    	// The change goes first to the manager for the chosen level, then to the current process
    	// environment, so the process sees the new value straight away.
    	verifyVariableName(variableName);
		EnvironmentVariableManager mgr = getEnvVarManager(level);
		// The null check used elsewhere is missing here, but getEnvVarManager always returns a
		// manager on every branch.
		mgr.setVariable(variableName, variableValue);
		verifyRebootForEnvironment(mgr);
		// processEnvVarManager was created by getEnvVarManager in the line above, so it is not
		// null here.
		processEnvVarManager.setVariable(variableName, variableValue);
	}

	/**
     * Returns an environment variable. 
     *
     * @param   variableName    the variable name
     * @return the value of the environment variable
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
	 */
	public String getEnvironmentVariable(String variableName) throws ServiceException {
		return WindowsEnvironment.getProcessEnvironmentVariable(variableName);
	}

    /**
	 * Returns an environment variable.  This implementation does not expand 
	 * variables before returning the raw data.
     *
     * @param   variableName    the variable name
     * @param   level the system level for the variable
     * @return the value of the environment variable
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
	public String getRawEnvironmentVariable(String variableName, int level) throws ServiceException {
    	verifyVariableName(variableName);
		EnvironmentVariableManager mgr = getEnvVarManager(level);
		if (mgr != null)
			return mgr.getVariable(variableName);
		else
			return null;
	}

	/**
	 * Deletes an environment variable at the default level.
     *
     * @param   variableName    the variable name
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
	public void deleteEnvironmentVariable(String variableName) throws ServiceException {
		deleteEnvironmentVariable(variableName, 2);
	}

    /**
	 * Deletes an environment variable.
     *
     * @param   variableName    the variable name
     * @param   level the system level for the variable
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
	public void deleteEnvironmentVariable(String variableName, int level) throws ServiceException {
		verifyVariableName(variableName);
		EnvironmentVariableManager mgr = getEnvVarManager(level);
		if (mgr != null)
			mgr.deleteVariable(variableName);
		verifyRebootForEnvironment(mgr);
		processEnvVarManager.deleteVariable(variableName);
	}

	/**
	 * Appends a String to an environment variable.
     *
     * @param   variableName    the variable name
     * @param   variableValue   the value of <code>variableName</code>
     * @param   delimiter       a character indicating the delimiter for the 
     * string to append
     * @param   level           the system level for the variable
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
	 */
	public void appendEnvironmentVariable(String variableName, String variableValue, String delimiter, int level) throws ServiceException {
    	verifyVariableName(variableName);
		EnvironmentVariableManager mgr = getEnvVarManager(level);
		if (mgr != null)
			mgr.appendVariable(variableName, variableValue, delimiter);
		verifyRebootForEnvironment(mgr);
		processEnvVarManager.appendVariable(variableName, variableValue, delimiter);
	}

    /**
	 * Prepends a String to an environment variable.
     *
     * @param   variableName    the variable name
     * @param   variableValue   the value of <code>variableName</code>
     * @param   delimiter       a character indicating the delimiter for the 
     * string to prepend
     * @param   level           the system level for the variable
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
	public void prependEnvironmentVariable(String variableName, String variableValue, String delimiter, int level) throws ServiceException {
    	verifyVariableName(variableName);
		EnvironmentVariableManager mgr = getEnvVarManager(level);
		if (mgr != null)
			mgr.prependVariable(variableName, variableValue, delimiter);
		verifyRebootForEnvironment(mgr);
		processEnvVarManager.prependVariable(variableName, variableValue, delimiter);
	}

	/**
	 * Removes an appended String from an environment variable.  This method is the 
	 * reverse of the <code>appendEnvironmentVariable(...)</code>.
     *
     * @param   variableName    the variable name
     * @param   variableValue   the value of <code>variableName</code>
     * @param   delimiter the delimiter for the string to remove
     * @param   level the system level for the variable
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
	 */
	public void unAppendEnvironmentVariable(String variableName, String variableValue, String delimiter, int level) throws ServiceException {
    	verifyVariableName(variableName);
		EnvironmentVariableManager mgr = getEnvVarManager(level);
		if (mgr != null)
			mgr.unAppendVariable(variableName, variableValue, delimiter);
		verifyRebootForEnvironment(mgr);
		processEnvVarManager.unAppendVariable(variableName, variableValue, delimiter);
	}

    /**
     * 
	 * UnPrepends a String from an environment variable.  This method is the 
	 * reverse of the <code>prependEnvironmentVariable(...)</code>.
     *
     * @param   variableName    the variable name
     * @param   variableValue   the value of <code>variableName</code>
     * @param   delimiter the delimiter for the string to remove
     * @param   level the system level for the variable
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
	 */
	public void unPrependEnvironmentVariable(String variableName, String 
        variableValue, String delimiter, int level) throws ServiceException 
    {
    	verifyVariableName(variableName);
		EnvironmentVariableManager mgr = getEnvVarManager(level);
		if (mgr != null)
			mgr.unPrependVariable(variableName, variableValue, delimiter);
		verifyRebootForEnvironment(mgr);
		processEnvVarManager.unPrependVariable(variableName, variableValue, delimiter);
	}

    /**
     * Returns the OS service level.
     *
     * @return the OS service level
     * @throws ServiceException if the operation is unable to complete
     */
    public native String getOSServiceLevel() throws ServiceException;
    
	/**
     * Adds a command that will execute automatically when the system restarts. 
     *
     * @param   command     the command to add
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
	 */
	public native void addSystemStartupCommand(String command) throws ServiceException;

	/**
     * Removes a command that will execute automatically when the system 
     * restarts. 
     *
     * @param command the command to delete
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
	 */
	public native void removeSystemStartupCommand(String command) throws ServiceException;

	/**
     * Returns the system startup commands.
     *
     * @return an <code>Enumeration</code> of startup commands
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
	 */
	public native Enumeration systemStartupCommands() throws ServiceException;

    /**
	 * Hands the files and directories still scheduled for deletion on exit to 
	 * the native cleanup, together with the reboot flag and the cleanup 
	 * executable.
     */
	protected void deleteFilesAfterExit() {
		super.deleteFilesAfterExit();

		try
		{
			// The native layer receives the pending deletions, the reboot flag and the extracted
			// cleanup program. The calls below then drop each entry from the Java lists so the
			// same entries are not deleted twice.
			nativeDeleteFilesAfterExit( filesToDeleteOnExit(), directoriesToRecursivelyDeleteOnExit(), getRebootOnExit(), cleanupEXE);

			// the native cleanup has taken over these entries, so drop them from the lists

			Enumeration tempFiles = filesToDeleteOnExit();
			// Java-side deletion has already run in super.deleteFilesAfterExit(). What remains in
			// the lists is what the native cleanup must handle.
			while (tempFiles.hasMoreElements())
			{
				String fileName = (String)tempFiles.nextElement();
				super.removeFileToDeleteOnExit(fileName);
			}

			tempFiles = directoriesToRecursivelyDeleteOnExit();
			while (tempFiles.hasMoreElements())
			{
				String dirName = (String)tempFiles.nextElement();
				super.removeDirectoryToRecursivelyDeleteOnExit(dirName);
			}
		}
		catch( Exception e)
		{
			// A failure here is printed, and the entries stay in the Java lists.
			e.printStackTrace();
		}

    }

	private native void nativeDeleteFilesAfterExit( Enumeration files, Enumeration directories, boolean rebootOnExit, String cleanupExe) throws ServiceException;

	private String writeNativeCleanupEXE() throws IOException
	{
		// pick a temp file name that does not exist yet
		while ((new File(cleanupEXE = FileUtils.createFileName(FileUtils.getTempDir(),FileUtils.createTempFileName()))).exists());

		// If the copy throws, the streams are still closed. initialized() catches the IOException,
		// and cleanupEXE keeps the name chosen in the loop above.
		try (InputStream in = getServiceResource(Win32Utils.getPlatformCleanupResource()).openStream();
			FileOutputStream out = new FileOutputStream(cleanupEXE))
		{
			FileUtils.copy(in , out);
		}

        return cleanupEXE;
	}


	/**
     * Returns <code>true</code> if the current host system is Windows NT/2000.
     *
     * @return <code>true</code> if the host system is NT/2000
	 */
	public native boolean isWinNTor2K();	

	/**
     * Returns <code>true</code> if the current host system is Windows Me.
     *
     * @return <code>true</code> if the host system is Me
	 */
	public native boolean isWinME();	

	/**
     * Returns the boot directory, which contains the autoexec.bat file on OS's 
     * that use it.
     *
     * @return the boot directory
	 */
	public native String getBootDirectory();	

    /*
     * Returns the full path to autoexec.bat
     */
	private String getAutoexec() {
		return FileUtils.appendSeparator(getBootDirectory())+"autoexec.bat";
	}
	
	private void verifyVariableName(String variableName) throws 
        ServiceException {
		// An empty or null name is refused before any manager is created or touched.
		if (variableName == null ||
				variableName.length() == 0)
			throw new ServiceException(399, 
				LocalizedStringResolver.resolve("com.installshield.wizard.platform.win32.i18n.Win32Resources", 
					"systemUtil.variableNameRequired"));
        }

	private void verifyRebootForEnvironment(EnvironmentVariableManager mgr) 
            throws ServiceException {
        	// Changes made through autoexec.bat take effect only after a restart, so those changes
        	// request a reboot.
        	if (mgr != null && mgr instanceof AutoexecEnvironmentVariableManager)
        		setRebootRequired(true);
        }

	private EnvironmentVariableManager getEnvVarManager(int level) throws 
        ServiceException {
    	
    	EnvironmentVariableManager mgr = null;
    	
    	// The process-level manager is created here, no matter which level is asked for. Every
    	// setter uses it right after this call.
    	if (processEnvVarManager == null)
    		processEnvVarManager = new ProcessEnvironmentVariableManager();
    		
    	try {
	    	// The manager is chosen by platform: NT-family systems use the system or user scope,
	    	// Me uses its own manager, and anything else falls back to autoexec.bat. Each manager
	    	// is created and initialized once, on first use.
	    	if (isWinNTor2K()) {
	    		// level 1 is the system level, anything else the user level
	    		if (level == 1) {
	    			if (ntSystemEnvVarManager == null) {
	    				ntSystemEnvVarManager = new WinNTEnvironmentVariableManager(true);
	    				ntSystemEnvVarManager.initialize();
	    			}
					mgr = ntSystemEnvVarManager;
	    		}
	    		else {
	    			if (ntUserEnvVarManager == null) {
	    				ntUserEnvVarManager = new WinNTEnvironmentVariableManager(false);
	    				ntUserEnvVarManager.initialize();
	    			}
					mgr = ntUserEnvVarManager;
	    		}
	    	}
	    	else if (isWinME()) {
				if (meEnvVarManager == null) {
					meEnvVarManager = new WinMEEnvironmentVariableManager(
						this, getBootDirectory());
					meEnvVarManager.initialize();
				}
				mgr = meEnvVarManager;
			}
	    	else {
				// The autoexec manager is static, so every instance shares one view of the same
				// file.
				if (autoexecEnvVarManager == null) {
					autoexecEnvVarManager = new AutoexecEnvironmentVariableManager(this, getAutoexec());
					autoexecEnvVarManager.initialize();
				}
				mgr = autoexecEnvVarManager;
			}
		} catch (IOException e) {
    		throw new ServiceException(e);
    	}
    			
		return mgr;
    }

    /**
     * executes a process
     * 
     * @param execProcSupport process support object
     * @param extendedProps properties
     * @throws ServiceException if an error occurs executing the process
     */
    public void executeProcess( ExecuteProcessSupport execProcSupport, Properties extendedProps)
		throws ServiceException
	{
		if( execProcSupport.isRunNatively())
		{
			String showWindowProp = ( extendedProps != null) ? extendedProps.getProperty( 
                EXEC_PROCESS_SW_SHOW_PROPERTY_ID) : null;
			
			// A value that is not a number throws NumberFormatException before any process starts.
			// If the property is missing, the window is shown normally.
			int showWindow = ((showWindowProp!=null) ? Integer.parseInt( showWindowProp) : EXEC_PROCESS_SW_SHOWNORMAL);

		    try
		    {
				ProcessOutputTask stdOutTask = 
					new ProcessOutputTask( execProcSupport.getStdOutputStream(), 
					execProcSupport.getProcessOutputHandler(), 
					0);
				
				ProcessOutputTask stdErrTask = 
					new ProcessOutputTask( execProcSupport.getStdErrorStream(), 
					execProcSupport.getProcessOutputHandler(), 
					1);
				
				// threads to retrieve the output from the process.
				Thread stdOutThread = new Thread(stdOutTask);
				Thread stdErrThread = new Thread(stdErrTask);
				
				// Start the two threads that will read the data from the process.				
				stdOutThread.start();
				stdErrThread.start();
				// The reader threads are started before the process runs, so its output pipes are
				// drained while it executes.
				execProcSupport.setProcessStarted();
				
                // run the process natively and wait for it to complete
				nativeExecuteProcess( execProcSupport, showWindow);
				
                // flush the buffers after the wait returns to make sure that we print any
                // remaining data from the process.
                execProcSupport.getStdOutputStream().flush();
                // Closing the output streams lets the reader threads reach end of stream, which
                // the joins below need in order to return.
                execProcSupport.getStdOutputStream().close();
                execProcSupport.getStdErrorStream().flush();
				execProcSupport.getStdErrorStream().close();
				
				//wait for threads to finish
				stdOutThread.join();
				stdErrThread.join();
				execProcSupport.setProcessFinished();	
			}
			catch( Exception e)
			{
				// Any failure, including an interrupted join, marks the process as errored and is
				// rethrown wrapped in a ServiceException.
				execProcSupport.setProcessError();
				// Closing the output streams ends the reader threads, which would otherwise wait
				// forever for the rest of the output.
				try
				{
					execProcSupport.getStdOutputStream().close();
					execProcSupport.getStdErrorStream().close();
				}
				catch( IOException ioe)
				{
				}
				throw new ServiceException( e);
			}
		}
		else
		{
			// Processes not marked to run natively use the pure Java superclass path, and the
			// window-show property is ignored.
			super.executeProcess( execProcSupport, extendedProps);
		}
	}

	/**
	 * Log a warning message.
	 */
	private void LogWarning(String message) {
		logEvent(this, "wrn", message);
	}
	private native void nativeExecuteProcess( ExecuteProcessSupport execProcSupport, int showWindow) throws ServiceException;
}

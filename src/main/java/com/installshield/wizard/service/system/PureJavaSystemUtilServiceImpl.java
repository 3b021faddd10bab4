package com.installshield.wizard.service.system;

import com.installshield.util.FileUtils;
import com.installshield.util.LockedFilesHandler;
import com.installshield.util.ProcessExec;
import com.installshield.util.ProcessExecException;
import com.installshield.util.process.ExecuteProcessSupport;
import com.installshield.wizard.service.AbstractServiceImplementor;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Pure java implementation of SystemUtilService, used when a platform specific
 * version isn't otherwise available.  This implementor returns an error for
 * most of the methods.
 */
public class PureJavaSystemUtilServiceImpl extends AbstractServiceImplementor
  implements SystemUtilServiceImplementor, LockedFilesHandler {
    
  /**
   * These flags and tables are static, so every instance in the VM shares one set of state.
   */
  private static boolean rebootRequired = false;
  private static boolean logoutRequired = false;
  private static boolean rebootOnExit = false;
  /**
   * Hashtables used as sets: only keys matter, the "" value is ignored, and registering a name
   * twice keeps one entry.
   */
  private static Hashtable filesToDeleteOnExit = new Hashtable();
  private static Hashtable directoriesToRecursivelyDeleteOnExit = new Hashtable();

  public PureJavaSystemUtilServiceImpl() {
  }
  
  /**
   * This field should indicate how compatible this service implementation is
   * with the current OS.  The value should be one of:
   *
   * <code>Service.SERVICE_NOT_COMPATIBLE</code>
   * <code>Service.SERVICE_MINIMAL_COMPATIBILITY</code>
   * <code>Service.SERVICE_FULL_COMPATIBILITY</code>
   *
   * return compatibility.
   */
  public int getSystemCompatibility() {
    // Fixed value regardless of the running OS.
    return 1;
  }

  /**
   * Sets an environment variable.  This operation is not supported on all
   * platforms.
   * 
   * @param variableName the name of the variable to set.
   * @param variableValue the value of the variable to set.
   * @exception ServiceException if the operation is not supported.
   */
  public void setEnvironmentVariable(String variableName, String variableValue) 
    throws ServiceException {
    // Like the other unsupported operations in this class, this throws ServiceException 305
    // unconditionally without looking at its arguments.
    throw
      new ServiceException(
        305
      );
  }

  /**
   * Sets an environment variable.  This operation is not supported on all
   * platforms.
   * 
   * @param variableName the name of the variable to set.
   * @param variableValue the value of the variable to set.
   * @param level one of the following:
   *
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.NO_INTERPRETATION</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CURRENT_PROCESS</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CHILD_PROCESSES</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_SYSTEM</code>
   *
   * @exception ServiceException if the operation is not supported.
   */
  public void setEnvironmentVariable(String variableName, String variableValue,
    int level) throws ServiceException {
    throw
      new ServiceException(
        305
      );
  }
  
  /**
   * Retrieves an environment variable.  Variables are not retrievable on every
   * platform.
   *
   * @param variableName the name of the variable to retrieve.
   * @return the value of the requested variable.
   * @exception ServiceException if the operation is not supported.
   */
  public String getEnvironmentVariable(String variableName) 
    throws ServiceException {
    throw
      new ServiceException(
        305
      );
  }
  
  /**
   * Retrieves an environment variable
   *
   * @param variableName the name of the variable to retrieve.
   * @param level one of the following:
   *
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.NO_INTERPRETATION</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CURRENT_PROCESS</code>
   *
   * @return the value of the requested variable.
   * @exception ServiceException if the operation is not supported.
   */
  public String getRawEnvironmentVariable(String variableName,
    int level) throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }  
  
  /**
   * Deletes an environment variable.  This operation is not supported on all
   * platforms.
   *
   * @param variableName the name of the variable to delete.
   * @exception ServiceException if the operation is not supported.
   */
  public void deleteEnvironmentVariable(String variableName) 
    throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }
  
  /**
   * Deletes an environment variable.  This operation is not supported on all
   * platforms.
   *
   * @param variableName the name of the variable to delete.
   * @param level one of the following:
   *
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.NO_INTERPRETATION</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CURRENT_PROCESS</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CHILD_PROCESSES</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_SYSTEM</code>
   *
   * @exception ServiceException if the operation is not supported.
   */
  public void deleteEnvironmentVariable(String variableName, int level) 
    throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }
  
  /**
   * Appends an environment variable.  This operation is not supported on all platforms.
   *
   * @param variableName the name of the variable to append.
   * @param variableValue the value to append.
   * @param delimiter the delimiter to use between the old and appended versions of the
   * variable.
   * @param level one of the following:
   *
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.NO_INTERPRETATION</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CURRENT_PROCESS</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CHILD_PROCESSES</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_SYSTEM</code>
   *
   * @exception ServiceException if the operation is not supported.
   */
  public void appendEnvironmentVariable(String variableName, String variableValue, 
    String delimiter, int level) throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }
  
  /**
   * Prepends an environment variable.  This operation is not supported on all platforms.
   *
   * @param variableName the name of the variable to prepend.
   * @param variableValue the value to prepend.
   * @param delimiter the delimiter to use between the old and prepended versions of the
   * variable.
   * @param level one of the following:
   *
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.NO_INTERPRETATION</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CURRENT_PROCESS</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CHILD_PROCESSES</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_SYSTEM</code>
   *
   * @exception ServiceException if the operation is not supported.
   */
  public void prependEnvironmentVariable(String variableName, String variableValue, 
    String delimiter, int level) throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }
  
  /**
   * Removes an environment variable.  This operation is not supported on all platforms.
   *
   * @param variableName the name of the variable to un-append.
   * @param variableValue the value to be removed from the existing variable list.
   * @param delimiter the delimiter used between the existing variable values.
   * @param level one of the following:
   *
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.NO_INTERPRETATION</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CURRENT_PROCESS</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CHILD_PROCESSES</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_SYSTEM</code>
   *
   * @exception ServiceException if the operation is not supported.
   */
  public void unAppendEnvironmentVariable(String variableName, String variableValue, 
    String delimiter, int level) throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }

  /**
   * Removes an environment variable.  This operation is not supported on all platforms.
   *
   * @param variableName the name of the variable to un-prepend.
   * @param variableValue the value to be removed from the existing variable list.
   * @param delimiter the delimiter used between the existing variable values.
   * @param level one of the following:
   *
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.NO_INTERPRETATION</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CURRENT_PROCESS</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_CHILD_PROCESSES</code>
   * <br>&nbsp;&nbsp;&nbsp;<code>SystemUtilService.AFFECT_SYSTEM</code>
   *
   * @exception ServiceException if the operation is not supported.
   */
  public void unPrependEnvironmentVariable(String variableName, String variableValue, 
    String delimiter, int level) throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }  
  
  /**
   * Retrieves the current version/service level of the operating system.  
   *
   * @return the version of the operating system.
   * @exception ServiceException if the operation is not supported.
   */
  public String getOSServiceLevel() throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }
  
  /**
   * Adds a system run command.  On some platforms, this method sets a system variable.
   * On other platforms, it simply writes the command to an internal list for
   * processing later. <em>This method is not supported on all platforms.</em>  
   *
   * @param command the system startup command to add.
   * @exception ServiceException if the operation is not supported.
   */
  public void addSystemStartupCommand(String command) throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }
  
  /**
   * Removes a system run command.  On some platforms, this method unsets a system variable.
   * On other platforms, it simply writes the command to the internal list for
   * processing later.  <em>This method is not supported on all platforms.</em>
   *
   * @param command the system startup command to remove.
   * @exception ServiceException if the operation is not supported.
   */
  public void removeSystemStartupCommand(String command) throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }
  
  /**
   * This method returns a list of system startup commands.  <em>This method is not
   * supported on all platforms.</em>
   *
   * @return list of startup commands on the system.
   * @exception ServiceException if the operation is not supported.
   */
  public Enumeration systemStartupCommands() throws ServiceException {
    throw 
      new ServiceException(
        305
      );
  }
  
  /**
   * This method returns the value of the reboot flag. <em>This method is not
   * supported on all platforms.</em>
   *
   * @return whether a reboot is required or not.
   * @exception ServiceException if the operation is not supported.
   */
  public boolean isRebootRequired() throws ServiceException {
    // The reboot, logout and reboot-on-exit flags are only stored and returned; nothing in this
    // class acts on them.
    return rebootRequired;
  }
  
  /**
   * Sets the flag indicating that a reboot will be required.  <em>This method is not
   * supported on all platforms.</em>
   *
   * @param rebootRequired a flag indicating whether a reboot is required.
   * @exception ServiceException if the operation is not supported.
   */
  public void setRebootRequired(boolean rebootRequired) throws ServiceException {
    PureJavaSystemUtilServiceImpl.rebootRequired = rebootRequired;
  }
  
  /**
   * This method returns the value of the log off flag.
   *
   * @return true if the user has to be logged off.
   * @exception ServiceException if the operation is not supported.
   */
  public boolean isLogoutRequired() throws ServiceException {
    return logoutRequired;
  }
  
  /**
   * Sets the flag indicating that a user logout will be required.  <em>This method is not
   * supported on all platforms.</em>
   *
   * @param logoutRequired a flag indicating whether a user log off is required.
   * @exception ServiceException if the operation is not supported.
   */
  public void setLogoutRequired(boolean logoutRequired) throws ServiceException {
    PureJavaSystemUtilServiceImpl.logoutRequired = logoutRequired;
  }
  
  /**
   * Returns true if service implementator should reboot the system at the exit of
   * the install process.
   */
   public boolean getRebootOnExit() throws ServiceException{
     return rebootOnExit;
   }
   
  /**
   * Sets the flag to indicate that a reboot should be initiated at the exit of
   * the install process.  
   */
   public void setRebootOnExit(boolean rebootOnExit)  throws ServiceException {
     PureJavaSystemUtilServiceImpl.rebootOnExit = rebootOnExit;
   }  
  
  /**
   * This method specifies what should be deleted when the installer exits.
   *
   * @param fileName name of the file to delete when VM exits.  The filename
   * can be absolute or relative.
   */
  public void deleteFileOnExit(String fileName) throws ServiceException {
    filesToDeleteOnExit.put(fileName, "");
  }
  
  /**
   * This method specifies what should be deleted when the installer exits.
   *
   * @param dirName name of the directory to delete when VM exits.  The dirname
   * can be absolute or relative.
   * @param recurse whether to delete subdirectories.
   */
  public void deleteDirectoryOnExit(String dirName, boolean recurse) 
    throws ServiceException {    
    // A non-recursive directory goes into the file table. deleteFilesAfterExit later sorts those
    // entries by isFile or isDirectory.
    if (recurse) {
      directoriesToRecursivelyDeleteOnExit.put(dirName, "");
    }
    else {
      filesToDeleteOnExit.put(dirName, "");
    }
  }

  /**
   * Deletion runs immediately rather than at VM exit. A null array throws NullPointerException.
   */
  public void deleteLockedFiles(String[] files) {
    for( int i = 0; i < files.length; i++ ) {
      filesToDeleteOnExit.put(files[i], "");
    }
    deleteFilesAfterExit();

    // Warn the user that we failed to delete files/directories
    Enumeration enumeration = filesToDeleteOnExit();
    String fileName = null;

    while (enumeration.hasMoreElements()) {
      fileName = (String)enumeration.nextElement();
      if (new File(fileName).exists()) {
      	System.err.println("WARNING: could not delete locked file " + fileName);
      }    
    } 
  }
  
  /**
   * There are no temporary files to remove.
   */
  public void cleanup() throws ServiceException {
  }
  
  protected final Enumeration filesToDeleteOnExit() {
    Enumeration enumeration = null;
    // Returns an empty enumeration when the table is null, so callers never have to check.
    if ( filesToDeleteOnExit != null ) {
      enumeration = filesToDeleteOnExit.keys();
    }
    else {
      enumeration = new Vector().elements();
    }
    
    return enumeration;
  }
  
  protected final Enumeration directoriesToRecursivelyDeleteOnExit() {
    Enumeration enumeration = null;
    if ( directoriesToRecursivelyDeleteOnExit != null ) {
      enumeration = directoriesToRecursivelyDeleteOnExit.keys();
    }
    else {
      enumeration = new Vector().elements();
    }
    
    return enumeration;
  }
  
  protected final void removeFileToDeleteOnExit(String fileName) {
    if ( filesToDeleteOnExit != null ) {
      filesToDeleteOnExit.remove(fileName);
    }
  }
  
  protected final void removeDirectoryToRecursivelyDeleteOnExit(String fileName) {
    if ( directoriesToRecursivelyDeleteOnExit != null ) {
      directoriesToRecursivelyDeleteOnExit.remove(fileName);
    }
  }  

  /**
   * Used to delete files registered with SystemUtilService by calling deleteFileOnExit() 
   * or deleteDirectoryOnExit(), then removes them from the internal list.
   *
   */
  protected void deleteFilesAfterExit() {
    Vector directories = new Vector();
    // Hashtable key enumerations are not fail-fast, so entries can be removed while this loop
    // walks them.
    Enumeration enumeration = filesToDeleteOnExit();
    String fileName = null,
      normalizedFileName = null;
    File file = null;

    while (enumeration.hasMoreElements()) {
      fileName = (String)enumeration.nextElement();
      // The normalized name is used on disk, but the original name stays the table key, so
      // removals must pass fileName.
      normalizedFileName = FileUtils.normalizeFileName(fileName);
      file = new File(normalizedFileName);
      if (file.exists()) {
        if (file.isFile()) {
          boolean deleted = file.delete();
          if ( deleted ) {
            removeFileToDeleteOnExit( fileName );
          }
        }
        else if (file.isDirectory()) {
          // Plain directories are deferred until after the files, since a non-recursive delete
          // only succeeds on an empty directory.
          directories.addElement(fileName);
        }
      }
      else {
        // Discard this from our list since it doesn't exist
        removeFileToDeleteOnExit( fileName );
      }
    }

    // Now go through the list of recusive directories and delete them
    boolean deletedOne;
    // Passes repeat while any directory was deleted, so the outcome does not depend on the table's
    // iteration order.
    do {
      deletedOne = false;
      enumeration = directoriesToRecursivelyDeleteOnExit();
      while (enumeration.hasMoreElements()) {
        fileName = (String)enumeration.nextElement();
        String parent = FileUtils.getParent(fileName);
        // An entry with a null or blank parent is dropped without deleting anything.
        if (parent != null && parent.trim().length() > 0) {
          // delete the directory together with its contents
          if (deleteDirectory(fileName, true)) {
            removeDirectoryToRecursivelyDeleteOnExit(fileName); 
            deletedOne = true;
          }
        }
        else {
          // There is no parent, get rid of it
          removeDirectoryToRecursivelyDeleteOnExit( fileName );
        }
      }
    }
    while (deletedOne);

    // delete the plain directories one at a time, starting over after each deletion
    do {
      deletedOne = false;
      // Each pass stops at the first success because removeElementAt shifts later indices.
      // Removing a nested empty directory can let its parent succeed on the next pass. The loop
      // ends after a full pass deletes nothing.
      for (int i=0; ( !deletedOne && i<directories.size()); i++) {
        fileName = (String)directories.elementAt(i);

        if (deleteDirectory(fileName, false)) {
          directories.removeElementAt(i);
          removeFileToDeleteOnExit(fileName);          
          deletedOne = true;
        }
      }
    }
    while (deletedOne);
    
    try {
      // The temp directory is only registered here. It is deleted by a later call, not this one.
      // deleteDirectoryOnExit does not throw in this class, so the catch never runs.
      deleteDirectoryOnExit(FileUtils.getUniversalTempDir(), true);
    } catch ( ServiceException e ) {
      // never mind
    }    
  }
  
  /**
   * Returns true for a file that is already gone.
   */
  private boolean deleteFile(String fileName) {
    File fileToDelete = new File(fileName);
    if (fileToDelete.exists()) {
    	return new File(fileName).delete();
    }
    
    return true;
  }

  /*
   * Deletes a directory and (optionally) its contents.  Without recursion
   * the directory must be empty.
   */
  private boolean deleteDirectory(String directoryName, boolean recurse) {
    String normalizedFileName =
      FileUtils.normalizeFileName( directoryName );
    File dir = new File(normalizedFileName);

    if (dir.exists()) {
      // check if we're trying to delete a root directory
      if (dir.getParent() == null) {
        return false;
      }

      if (recurse) {
        // list() returns null when the path cannot be listed; the loop guards for that.
        String[] list = dir.list();

        for (int i=0; list != null && i<list.length; i++) {
          File f = new File(dir, list[i]);

          // Child failures are ignored here; the final dir.delete() fails if anything is left.
          if (f.isFile()) {
            deleteFile(f.getAbsolutePath());
          } else if (f.isDirectory()) {
            deleteDirectory(f.getAbsolutePath(), true);
          }
        }
      }

      return dir.delete();
    }

    // A directory that does not exist counts as deleted.
    return true;
  }  

  /**
   * Only properties that are set get copied, so missing keys are absent rather than null.
   * os.vendor is not among the standard Java system properties and is often missing.
   */
  public Properties getOSProperties() throws ServiceException{
    Properties p = new Properties();
    
    String value = System.getProperty("os.name");
    if (value != null) {
      p.put("os.name", value);
    }
    
    value = System.getProperty("os.vendor");
    if(value != null) {
      p.put("os.vendor", value);
    }

    value = System.getProperty("os.version");
    if(value != null) {
      p.put("os.version", value);
    }

    value = System.getProperty("os.arch");
    if(value != null) {
      p.put("os.arch", value);
    }
    
    return p;
  }
  
  public void registerLockedFilesHandler() throws ServiceException {
    // Makes this instance the handler FileUtils uses, which routes locked files to
    // deleteLockedFiles.
    FileUtils.setLockedFilesHandler(this);
  }
  
  /**
   * Executes the process specified by the ProcessSupport object and reports its
   * progress, exit code and created directories back to it.
   */   
  public void executeProcess(ExecuteProcessSupport execProcSupport, 
    Properties extendedProperties) throws ServiceException {
    try {   
      ProcessExec procExec = createProcessExec(execProcSupport);
      // Ordering: the process is marked started before it runs, and finished before the exit code
      // and created directories are reported. On ProcessExecException the error flag is set and
      // the exception is wrapped. If createProcessExec throws, nothing is marked.
      execProcSupport.setProcessStarted();
      procExec.executeProcess();
      execProcSupport.setProcessFinished();      
      execProcSupport.setProcessReturnCode( procExec.getExitCode());
      execProcSupport.addCreatedFilesOrDirectories( procExec.getCreatedDirectories());
    }
    catch (ProcessExecException e) {
      execProcSupport.setProcessError();
      throw new ServiceException(e);
    }
  }
  
  /**
   * Copies the command, arguments, stdout/stderr destinations and output handler from the support
   * object.
   */
  private ProcessExec createProcessExec(ExecuteProcessSupport execProcSupport) {
    ProcessExec ret = new ProcessExec(execProcSupport.getCommand(),
      execProcSupport.getArguments(),
      execProcSupport.getStdOutDestination(),
      execProcSupport.getStdErrDestination());
    ret.setProcessOutputHandler( execProcSupport.getProcessOutputHandler());
    return ret;
  }     
  

}

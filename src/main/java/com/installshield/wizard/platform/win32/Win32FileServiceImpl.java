package com.installshield.wizard.platform.win32;

import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.file.FileServiceImplementor;
import com.installshield.wizard.service.file.PureJavaFileServiceImpl;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class implements the <code>FileServiceImplementor</code> interface
 * for Windows platforms.  The class provides Windows specific 
 * file operations.
 *
 * @see com.installshield.wizard.service.file.FileServiceImplementor
 * @see com.installshield.wizard.service.file.PureJavaFileServiceImpl
 * 
 */
public class Win32FileServiceImpl extends PureJavaFileServiceImpl implements FileServiceImplementor {

    /**
     * Platform identification as a String.
     */
    public static final String PLATFORM_ID = "win32ppk";

    /**
     * Directory identifier for main Windows system directory.
     */
    public static final String OS_MAIN_DIR = "os_main";

    /**
     * Directory identifier for volume Windows system directory.
     */
    public static final String OS_VOLUME_DIR = "os_volume";
    
    /**
     * Directory identifier default directory for Windows common files.
     */
    public static final String COMMON_DIR = "common";

    /*
     * constant for the VPD directory
     */
    final static String IS_VPD_DIR = "is_vpd_dir";
	
    /**
     * This class provides a means for querying the compatibility of the current 
     * runtime environment against the system that this service implementation 
     * was created for.
     * <p>
     * This method is called by the installation runtime to select the most 
     * compatible service at installation time and should <b>not</b> be called by 
     * an installation developer.
     * 
     * @return an integer specifying the runtime environment compatibility with 
     * this service.  This will be 5 if the platform is compatible and 0 
     * otherwise.
     */
    public int getSystemCompatibility() {
		int result = 0;
		
		//fail gracefully if no Win32Platform exists.
		try {
			// Any exception during the check, such as a missing platform class, is printed and
			// reported as 0, meaning not compatible. It is never thrown.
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
	 * Called after the service's resources have been initialized.  As with other 
	 * OS specific services, the JNI DLL is loaded here.  Any exceptions 
	 * encountered are handled here and are never thrown.
	 *
	 * @see com.installshield.util.LocalizedStringResolver#resolve(String, 
	 * String)
	 */
	protected void initialized() {
		super.initialized();
		
		try {
			// If loading fails, the message and trace are printed and the service stays in use.
			// Any later native call will then fail at run time.
			Win32Utils.loadDLL(getServiceResource(Win32Utils.getJNIDLLResourceName()), 
				Win32Utils.getJNIDLLName());
		}
		catch (Exception ex) {
			System.out.println(LocalizedStringResolver.resolve(
				"com.installshield.wizard.platform.win32.i18n.Win32Resources", "serviceCannotLoadJniDll", new String[] {
					FileService.NAME,
					Win32Utils.getJNIDLLName()
				}));
			ex.printStackTrace();
		}
	}
    
	/**
	 * Sets the file's timestamp information for those attributes supported by 
	 * the operating system.
	 * 
	 * @param	fileName		the file's name
	 * @param   creationDate    the file's creation time
	 * @param   accessDate      the file's access date
	 * @param   writeDate       the file's modify date
	 * @exception com.installshield.wizard.service.ServiceException if the 
	 * operation is unable to complete
	 */
	public void setFileTimes(String fileName, long creationDate, long accessDate, long writeDate) throws ServiceException {
		// The three dates are converted to file-time units separately before the single native
		// call. The native layer expects 100-nanosecond ticks since 1601, not Java milliseconds.
		creationDate = normalizeDate(creationDate);
		accessDate = normalizeDate(accessDate);
		writeDate = normalizeDate(writeDate);
		win32SetFileTimes(fileName, creationDate, accessDate, writeDate);
	}
    
	/**
	 * The win32 native implementation of {@link #setFileTimes(String, long, 
	 * long, long)setFileTimes}.
     * 
     * @param fileName the file name
     * @param creationDate the files creation date
     * @param accessDate the files last access date
     * @param writeDate the files last modified date
     * @throws ServiceException if the date cannot be set
	 */
	private native void win32SetFileTimes(String fileName, long creationDate, long accessDate, long writeDate) throws ServiceException;
    
    /**
     * Sets the file's creation time.
     * 
     * @param   fileName    the file
     * @param   date        the file creation time
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
	public void setFileCreated(String fileName, long date) throws ServiceException {
		// The native setter expects Windows file-time units, so the Java milliseconds are
		// converted first.
		date = normalizeDate(date);
		win32SetFileCreated(fileName, date);
	}
    
	/**
	 * The win32 native implementation of {@link #setFileCreated(String, 
	 * long)setFileCreated}.
     * 
     * @param fileName the file name
     * @param date the new created date
     * @throws ServiceException if the date cannot be set
	 */
	private native void win32SetFileCreated(String fileName, long date) throws ServiceException;
    
    /**
     * Sets the file's modification time.
     * 
     * @param   fileName    the file
     * @param   date        the modification time
     * @exception com.installshield.wizard.service.ServiceException if the 
	 * operation is unable to complete
     */
	public void setFileModified(String fileName, long date) throws ServiceException {
		// The date is converted as in setFileCreated before the native call.
		date = normalizeDate(date);
		win32SetFileModified(fileName, date);
	}
    
	/**
	 * The win32 native implementation of {@link #setFileModified(String, 
	 * long)setFileModified}.
     * 
     * @param fileName the file name
     * @param date the new modified date
     * @throws ServiceException if the operation is unable to complete
	 */
	private native void win32SetFileModified(String fileName, long date) throws ServiceException;
    
    /**
     * Copies the <code>sourceFileName</code> to the 
     * <code>destinationFileName</code>.  
     * 
     * @param     sourceFileName          the source file
     * @param     destinationFileName     the destination file
     * @param     overwrite               the flag used to overwrite the file, 
     * if it already exists
     * @return    the value <code>0</code> if the file copied successfully, <code>
     * 1</code> if the operation fails but can succeed after a reboot, and 
     * <code>2</code> if the operation fails
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
	public int copyFile(String sourceFileName, String destinationFileName, boolean overwrite) throws ServiceException {
		int result = win32CopyFile(sourceFileName, destinationFileName, overwrite);
		// Result 1 means the copy can complete after a reboot, so the system service is asked to
		// require one. If that service is unavailable, the flag is skipped and the caller still
		// gets 1.
		if (result == 1) { 
			SystemUtilService svc = (SystemUtilService)getServices().getService(SystemUtilService.NAME);
			if (svc != null)
				svc.setRebootRequired(true);
		}
		return result;
	}
	
    /**
	 * The win32 native implementation of {@link #copyFile(String, String, 
	 * boolean)copyFile}.
     * @param sourceFileName the source file
     * @param destinationFileName the destination file
     * @param overwrite whether or not to overwrite an existing file
     * @return the value <code>0</code> if the file copied successfully, <code>
     * 1</code> if the operation fails but can succeed after a reboot, and <code>
     * 2</code> if the operation fails
     * @throws ServiceException if the operation is unable to complete
     */
	private native int win32CopyFile(String sourceFileName, String destinationFileName, boolean overwrite) throws ServiceException;
	
	/**
     * Moves (renames) the <code>sourceFileName</code> to the 
     * <code>destinationFileName</code>.
     * 
     * @param     sourceFileName          the source file
     * @param     destFileName            the destination file
     * @param     overwrite               the flag used to overwrite the 
     * destination file
     * @return the value <code>0</code> if the file moved successfully, <code>1
     * </code> if the operation fails but can succeed after a reboot, and <code>
     * 2</code> if the operation fails.
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
	public int moveFile(String sourceFileName, String destFileName, boolean overwrite) throws ServiceException {
		int result = win32MoveFile(sourceFileName, destFileName, overwrite);
		// Same reboot handling as copyFile: a result of 1 requests a reboot when the system
		// service is present.
		if (result == 1) { 
			SystemUtilService svc = (SystemUtilService)getServices().getService(SystemUtilService.NAME);
			if (svc != null)
				svc.setRebootRequired(true);
		}
		return result;
	}
	
    /**
	 * The win32 native implementation of {@link #moveFile(String, String, 
	 * boolean)moveFile}.
     * @param sourceFileName source file
     * @param destFileName target file
     * @param overwrite whether or not to overwrite an existing file
	 * @return the value <code>0</code> if the file moved successfully, <code>1
	 * </code> if the operation fails but can succeed after a reboot, and <code>2
	 * </code> if the operation fails
     * @throws ServiceException if the operation is unable to complete
     */
	private native int win32MoveFile(String sourceFileName, String destFileName, boolean overwrite) throws ServiceException;
	
    /**
	 * Deletes the specified file from the file system.  If the deletion fails 
	 * but can succeed after a reboot, a reboot is requested.
     * 
     * @param 	fileName 	the file to delete
     * @return the value <code>0</code> if the file was deleted successfully, or <code>1
     * </code> if the operation fails but can succeed after a reboot.
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
	public int deleteFile(String fileName) throws ServiceException  {
	
		int result = win32DeleteFile(fileName);
		// A result of 1 means the deletion waits for a reboot, so the reboot is flagged the same
		// way as for copy and move.
		if (result == 1) {
			SystemUtilService svc = (SystemUtilService)getServices().getService(SystemUtilService.NAME);
			if (svc != null) {
				svc.setRebootRequired(true);
			}
		}
		return result;
	}
     
	/**
	 * The win32 native implementation of {@link #deleteFile(String)deleteFile}.
     * 
     * @param fileName the name of the file to delete
     * @return the value <code>0</code> if the file was deleted, or the value 
     * <code>1</code> if the operation fails but can succeed after a reboot
     * @throws ServiceException if the operation is unable to complete
     */
    public native int win32DeleteFile(String fileName) throws ServiceException;
    
	/**
	 * Deletes an empty directory from the file system.
	 * 
	 * @param	directory	the directory to delete
     * @return the value <code>0</code> if the directory was deleted successfully
     * , or <code>1</code> if the operation fails but can succeed after a 
     * reboot.
     * @exception com.installshield.wizard.service.ServiceException if the 
     * operation is unable to complete
     */
    public int deleteDirectory(String directory) throws ServiceException {
		return deleteDirectory(directory, true, false);
    }

   	/**
	 * Deletes the specified directory from the file system.  The root 
	 * directory cannot be deleted.
	 * 
	 * @param	directory	the directory to delete
	 * @param	ifEmpty	whether to delete the directory only if it is empty
	 * @param	includeSubDirs	whether or not to include sub directories
     * @return the value <code>0</code> if the directory was deleted successfully
     * , or <code>1</code> if the operation fails but can succeed after a 
     * reboot.
     * @exception com.installshield.wizard.service.ServiceException if the 
     * directory is the root directory, or the operation is unable to complete
	 */
    public int deleteDirectory( String directory, boolean ifEmpty, 
        boolean includeSubDirs) throws ServiceException 
    {
        // The root check resolves the name against the current directory first, so a relative name
        // that points at a root is also refused. The native call still receives the name as it was
        // passed in.
        String dirName = createFileName(getCurrentDirectory(), directory);
        // A directory without a parent is a root. Checking that it exists and is a directory first
        // stops a missing path from being refused as a root.
        if (fileExists(dirName) && isDirectory(dirName) && getParent(dirName) == null)
            throw new ServiceException(305,
                "deleteDirectory cannot be used to delete the root directory");
            
        int result = win32DeleteDirectory(directory, ifEmpty, includeSubDirs);
	    // Only result 1 triggers the reboot request. Every other result goes back to the caller
	    // unchanged.
	    if (result == 1) {
            SystemUtilService svc = (SystemUtilService)getServices().getService(SystemUtilService.NAME);
            if (svc != null)
                svc.setRebootRequired(true);
	    }
	    return result;
    }

    /**
	 * The win32 native implementation of {@link #deleteDirectory(String, 
	 * boolean, boolean)deleteDirectory}.
     * @param directory the directory to delete
	 * @param	ifEmpty	whether to delete the directory only if it is empty
	 * @param	includeSubDirs	whether or not to include sub directories
     * @return the value <code>0</code> if the directory was deleted successfully
     * , or <code>1</code> if the operation fails but can succeed after a 
     * reboot.
     * @throws ServiceException if the operation is unable to complete
     */
    private native int win32DeleteDirectory( String directory, boolean ifEmpty, 
        boolean includeSubDirs) throws ServiceException;

	/**
     * Returns the directory associated with a name (or identifier).
     * 
     * @param directoryName the name of the directory
     * @return the actual directory path associated with the name (or identifier)
     * @throws ServiceException if the directory is not found in the system
	 */
	public String getNamedDirectory(String directoryName) throws ServiceException {
		// Each known identifier fills this value. Unknown identifiers return from the superclass
		// before the strip step below.
		String result = "";
        
        boolean stripTrailingSlash = true;
		if (directoryName.equals(OS_MAIN_DIR)) {
			//os_main
			result = win32GetWindowsDirectory();
		}
		else if (directoryName.equals(OS_VOLUME_DIR)) {
			//os_volume
			result = getPartitionName(win32GetWindowsDirectory(), getPartitionNames());
		}
		else if (directoryName.equals(COMMON_DIR)) {
			//common
			result = win32GetCommonDirectory();
		}
		else if (directoryName.equals(IS_VPD_DIR)) {
			//is_vpd_dir
			result = win32GetVPDDirectory();
		}
		else {
            // Other identifiers go to the superclass unchanged and are never stripped, so the
            // return happens before the strip step.
            stripTrailingSlash = false;
			return super.getNamedDirectory(directoryName);
		}
        
        // A trailing separator is removed only when the path has a parent. Root paths such as
        // "C:\" keep their separator, because "C:" alone means a drive-relative location, not the
        // root.
        if (stripTrailingSlash && FileUtils.getParent(result) != null) {
            if (result.endsWith("/") || 
                    result.endsWith("\\") || 
                    result.endsWith(File.separator)) 
            {
                result = result.substring(0, result.length() - 1);
            }
        }
        
        return result;
	}

	/**
	 * The native implementation of {@link #getLibraryDirectory()}
     * @return the library directory
     * @throws ServiceException if the operation is unable to complete
	 */
	protected native String getLibraryDirectory() throws ServiceException;
	
	/**
	 * The native implementation of {@link #getStandardInstallDirectory()}
     * @return the standard installation directory
     * @throws ServiceException if the operation is unable to complete
	 */
	protected native String getStandardInstallDirectory() throws ServiceException;

	/**
	 * The native implementation of {@link #getTempDirectory()}
     * @return the temp directory
     * @throws ServiceException if the operation is unable to complete
	 */
	protected native String getTempDirectory() throws ServiceException;
   
	/**
	 * The native implementation of {@link #getNamedDirectory(String)}
	 * @return the windows directory
	 */
	protected native String win32GetWindowsDirectory();
    
	/**
	 * The native implementation of {@link #getNamedDirectory(String)}
	 * @return the common files directory
	 */
	protected native String win32GetCommonDirectory();

	/**
     * Returns an array of installed partition names on the system.
     * 
     * @return an array of partition names
     * @throws ServiceException if the operation is unable to complete
	 */
	public native String[] getPartitionNames() throws ServiceException;
	
	/**
     * Returns the number of free bytes on the specified partition.
     * 
     * @return the partition's free space
     * @throws ServiceException if the operation is unable to complete
	 */
	public native long getPartitionFreeSpace(String partitionName) throws ServiceException;

	/**
     * Returns the attributes for the specified file.
     *
     * @param   fileName     the file whose attributes to get
     * @return the file's current attributes
     * @throws ServiceException if the operation is unable to complete
	 */
	public native FileAttributes getFileAttributes(String fileName) throws ServiceException;

	/**
     * Sets the attributes on the specified file.
     *
     * @param fileName     the file whose attributes to set
     * @param attributes the new set of attributes
     * @throws ServiceException if the file does not exist, or the attributes are 
     * not valid
	 */
	public native void setFileAttributes(String fileName, FileAttributes attributes) throws ServiceException;
    
    /**
     * Checks that the file exists; no executable flag is set on this platform.
     * 
     * @param file the file
     * @throws ServiceException if the file does not exist or is not a file
     */
    public void setFileExecutable(String file) throws ServiceException { 
      // Windows has no executable flag, so this only checks that the path is an existing regular
      // file. A directory also fails.
      File f = new File(file);
      
      if (!f.isFile()) {
         throw new ServiceException(399, 
           LocalizedStringResolver.resolve("com.installshield.wizard.platform.win32.i18n.Win32Resources", "Win32FileServiceImpl.fileDoesNotExist", new String [] { file.toString(), }));
	   }
	}

    /**
     * Returns a <code>boolean</code> indicating whether or not the specified 
     * file exists and can be read.
     * 
     * @param fileName the name of the file
     * @return <code>true</code> if the file exists and can be read
     */
    public boolean canRead(String fileName) {
        // Native abort handling is turned off during the read check, and the previous setting is
        // put back afterwards. If the superclass call throws, the setting is not restored.
        boolean abort = win32EnableAbort(false);
        boolean result = super.canRead(fileName);
        win32EnableAbort(abort);
        
        return result;
    }

	public native boolean win32EnableAbort(boolean enable);

	/**
     * Returns the UNIX file owner. 
     *
     * @param   fileName    the file whose owner to get
     * @return the file owner
     * @throws ServiceException if the file does not exist, or the owner is 
     * not valid
	 */
	public native String getFileOwner(String fileName) throws ServiceException;

	/**
     * Changes the UNIX file owner. 
     *
     * @param   fileName    the file whose owner to change
	 * @param   owner       the file's new owner
     * @throws ServiceException if the file does not exist, or the owner is 
     * not valid
	 */
	public native void setFileOwner(String fileName, String owner) throws ServiceException;
    
    /**
     * Returns the UNIX file's owner group.
     * 
     * @param   fileName    the file whose owner group to get
     * @return the file's owner group
     * @throws ServiceException if the file does not exist, or its owner group 
     * is not valid
     */
    public native String getFileOwnerGroup(String fileName) throws ServiceException;
    
    /**
     * Sets the UNIX file's owner group.
     * 
     * @param   fileName    the file whose owner group to change
	 * @param   ownerGroup  the file's new owner group
     * @throws ServiceException if the file does not exist, or its owner group is 
     * not valid
     */
    public native void setFileOwnerGroup(String fileName, String ownerGroup) throws ServiceException;

	/**
     * Returns a value indicating whether or not the directory supplies 
     * support for long file names.
     *
     * @param   directory   the directory to check
     * @return boolean indicating if the partition supports long file names
	 */
	public native boolean supportsLongFileNames(String directory);

    /**
     * Returns whether the JVM can write to the specified directory.
     * 
     * @param directoryName the directory name
     * @return whether or not the directory is writable
     */
	public native boolean isDirectoryWritable(String directoryName);

    /**
     * Returns the type of the specified partition.
     * 
     * @param   partitionName   the partition name
     * @return the partition type
     * @throws ServiceException if the attributes of the partition are not 
     * available
     */
	public native int getPartitionType(String partitionName) throws ServiceException;

    /**
     * Returns the format of the partition (e.g., <code>FAT</code>).
     * 
     * @param   partitionName  the partition name
     * @return the partition's format type
     * @throws ServiceException if the attributes of the partition are not 
     * available
     */
	public native String getPartitionFormat(String partitionName) throws ServiceException;

    /**
	 * Converts a Java time in milliseconds since 1970 into a Windows file time 
	 * in 100-nanosecond units since 1601.
     * @param date the Java time, as produced by <code>File.lastModified()</code>
	 * @return the Windows file time
     */
	private long normalizeDate(long date) {
		Calendar calendar = new GregorianCalendar();
		// The calendar keeps the current time of day and time zone, and set() changes only the
		// date fields. Both epoch readings therefore share the same clock time and offset, and
		// those parts cancel in the difference.
		calendar.set(1601,0,1);
		long nativeTime = calendar.getTime().getTime();
		calendar.set(1970,0,1);
		long javaTime = calendar.getTime().getTime();
		// Shifts the Java epoch back to the 1601 epoch, then scales milliseconds to 100-nanosecond
		// ticks. The two epoch values come from the same calendar, so the shift is the gap in
		// milliseconds between the two dates, about 11644473600000. Example: a date of 0 gives
		// 11644473600000 * 10000 = 116444736000000000.
		return (date + javaTime - nativeTime) * 10000;
	}

    /**
     * Checks the file name for validity.
     * 
     * @param fileName the name of the file to check
     * @throws ServiceException if the name is not valid, eg., contains an 
     * invalid character
     */
	public void validateFileName(String fileName) throws ServiceException {
			// Path separators are not in this list, so full paths pass the check. The message for
			// the exception reports the whole set rather than the character that was found.
			String invalidChars = ":*?\"<>|^!";

			for (int i=0; i<fileName.length(); i++) {

					if (invalidChars.indexOf(fileName.charAt(i)) != -1) {
						// case: C:\fn
						if (fileName.charAt(i)==':' && i == 1) {
						} else {
								throw new ServiceException(
					 315,
									 LocalizedStringResolver.resolve(
										 "com.installshield.wizard.i18n.WizardResources",
										 "FileServiceImpl.invalidCharacters",
										 new String[] { invalidChars }
									 ));
						}
					}

			}
	}

    /**
     * Returns this implementation's platform code.
     * 
     * @return the platform code
     */
    protected String getPlatformIdImpl() {
        return Win32FileServiceImpl.PLATFORM_ID;
    }
    /**
     * {@inheritDoc}
     * This method is unsupported.
     * @param target
     * @param linkName
     * @param forceLink
     * @throws ServiceException
     */
	public void createSymbolicLink(String target, String linkName, boolean forceLink) throws ServiceException {
	}
    
	protected native String win32GetVPDDirectory();
}

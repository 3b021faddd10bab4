package com.installshield.wizard.platform.solaris;

import com.installshield.util.CommandResult;
import com.installshield.util.CommandUtils;
import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.platform.common.util.GenericUnixCommands;
import com.installshield.wizard.platform.common.util.GenericUnixFileAttributes;
import com.installshield.wizard.platform.solaris.util.LibraryLoader;
import com.installshield.wizard.platform.solaris.util.MountedFileSystemTable;
import com.installshield.wizard.platform.solaris.util.SystemCompatability;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.PureJavaFileServiceImpl;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the concrete implementation of the FileService interface
 * for the Solaris platform.
 *
 * @see com.installshield.wizard.service.file.FileService
 */
public class SolarisFileServiceImpl extends PureJavaFileServiceImpl
{
	private String mnttabname = File.separator + "etc" + File.separator + "mnttab";
	private MountedFileSystemTable mnttab = null;

	private Vector readableDeferredList = null;

	private native void chown(String file, String owner, String group) throws ServiceException;

	public void cleanup() throws ServiceException {

		// Each name added through addToDeferredList is read back, has attribute state 73 switched
		// on, and is written out again; duplicate entries are processed once per occurrence.
		if( readableDeferredList != null ) {

			Enumeration e = readableDeferredList.elements();
			String filename = null;
			FileAttributes attrib = null;

			while (e.hasMoreElements()) {
				filename = (String)e.nextElement();
				attrib = getFileAttributes( filename );
				attrib.setAttributeState( 73, true );
				setFileAttributes( filename, attrib );
			}
		}
	}

	public int deleteDirectory(String directory, boolean ifEmpty, boolean includeSubDirs) throws ServiceException {
    	int returnValue = 0;
    	boolean error = false;
    	String errorMessage = "";
    	
    	// A relative name is resolved against the service's current directory before any check or
    	// shell command uses it.
    	String dirName = createFileName( getCurrentDirectory(), directory ); 
    	if( fileExists( dirName ) && isDirectory( dirName ) ) {
    		// A directory with no parent is the root; this check runs before any branch below can
    		// issue a shell command against it.
    		if( getParent( dirName ) == null ) {
    			throw new ServiceException(305,"deleteDirectory cannot be used to delete the root directory");
    		}
    	}
    	
    	// A path that is not a directory skips every branch and returns 0 without an error.
    	if( isDirectory( dirName ) == true ) {
    		// With neither flag set, the files in the directory go with "rm -f" and then the
    		// directory with "rmdir"; a subdirectory makes "rm -f" itself fail, which raises the error.
    		if( ifEmpty == false && includeSubDirs == false ) { // default -- only attempt to delete (empty) dir
    			try {
	    			String dirCmdString = "\"" + escapeForDoubleQuotes(FileUtils.appendSeparator(dirName,getSeparator())) + "\"";
    				// Shell wildcards are not expanded inside double quotes, so each pattern stands
    				// after the quoted path; the last two match the names that begin with a dot.
    				CommandResult info = CommandUtils.executeCommand( "sh", new String[] { "-c", "rm -f " + dirCmdString + "* " + dirCmdString + ".[!.]* " + dirCmdString + "..?*" } );
    				if( info.getExitCode() == 0 ) {		// command succeeded
	    				info = CommandUtils.executeCommand( "sh", new String[] { "-c", "rmdir \"" + escapeForDoubleQuotes(dirName) + "\"" } );
    					if( info.getExitCode() != 0 ) { //command left a file
    						error = true;
    						errorMessage = info.getStderr();
    					}
    				} else {
    					error = true;
						errorMessage = info.getStderr();
    				}
    			} catch (Exception genErr) {
    				throw new ServiceException(genErr);
    			}
    		} else if( ifEmpty == true && includeSubDirs == false ) { // operation = if empty - delete-dir
    			try {
    				CommandResult info = CommandUtils.executeCommand( "sh", new String[] { "-c", "rmdir \"" + escapeForDoubleQuotes(dirName) + "\"" } );
	    			if( info.getExitCode() != 0 ) {
	    				error = true;
	    				errorMessage = info.getStderr();
    				}
    			} catch (Exception genErr) {
    				throw new ServiceException(genErr);
    			}
    		} else if( ifEmpty == false && includeSubDirs == true ) { // operation = include subdirs - recurse, delete all dirs and files
	    		try {
    				CommandResult info = CommandUtils.executeCommand( "sh", new String[] { "-c", "rm -rf \"" +  escapeForDoubleQuotes(dirName) + "\"" } );
					if( info.getExitCode() != 0 ) {
	    				error = true;
	    				errorMessage = info.getStderr();
    				}
	    		} catch (Exception genErr) {
    				throw new ServiceException(genErr);
    			}
	 		} else { // if they specify both, use the superclass implementation
				returnValue = super.deleteDirectory(directory, ifEmpty, includeSubDirs);
			}
		}
		// Each shell branch records stderr rather than throwing, so all of them report failure
		// through the same exception here.
		if( error ) {
			throw new ServiceException(2,"Error deleting directory: " + errorMessage);
		}

		return returnValue;
	}

	/**
	 * Escapes the characters that keep a special meaning inside double quotes in sh.
	 */
	private static String escapeForDoubleQuotes(String value) {
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// These four characters keep a special meaning inside sh double quotes; every other
			// character, including a single quote, is taken literally there.
			if (c == '\\' || c == '"' || c == '$' || c == '`') {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
     * Enumerates the set of file attributes for a file.  The set of
     * file attributes vary depending on the filesystem.  Some of the
     * common attributes are whether a file is a file or directory, or
     * whether it is read only.
     *
     * @param file  name of file, standard file specification rules apply
     *
     * @return file attributes of file
     *
     * @exception ServiceException could not obtain file attributes
     */
    public FileAttributes getFileAttributes(String file) throws ServiceException {
    	return GenericUnixFileAttributes.getAttributeObject(file,getFileMode( file ));
    }

	private native int getFileMode(String file) throws ServiceException;

    public native String getFileOwner(String file) throws ServiceException;

    public native String getFileOwnerGroup(String file) throws ServiceException;

	protected String getLibraryDirectory() throws ServiceException {
		return File.separator + "usr" + File.separator + "lib";
	}

	/**
	 * The table is loaded from the mnttab file on first use and then cached, so mounts made
	 * afterwards are not seen by this instance.
	 */
	private MountedFileSystemTable getMnttab() throws ServiceException {
		if (mnttab == null) {
			mnttab = new MountedFileSystemTable();
			mnttab.setFilename(mnttabname);

			try {
				mnttab.load();
			}
			catch(IOException e) {
				throw new ServiceException(e);
			}
		}

		return mnttab;
	}

	/**
     * Gets the file system format for the partition.
     *
     * @param partition  partition for which to get the format, standard
     *                   file specification rules apply
     *
     * @return format of partition
     *
     * @exception ServiceException could not get partition format
     */
    public String getPartitionFormat(String partition) throws ServiceException {
    	int i = 0;
    	try {
			// Mount points are scanned by index until one equals the argument exactly; running
			// past the end throws ArrayIndexOutOfBoundsException, which is reported as an unknown
			// partition.
			while (!getMnttab().getMountPoint(i).equals(partition)) {
				i++;
			}
		}
		catch (ArrayIndexOutOfBoundsException e) { 
			throw new ServiceException(314,
				LocalizedStringResolver.resolve("com.installshield.wizard.platform.solaris.i18n.SolarisResources", "solaris.ppk.invalid.parameter", new String[] { partition }));
		}

		// The mnttab field is used directly because getMnttab above has already loaded and cached
		// it.
		return mnttab.getFstype(i);

	}

    /**
     * Gets the free space available on the specified mounted partition.  This method
     * <i>does not</i> do any checking to see if the request will fit in the partition.
     * The caller must check the return value after calling this method to determine
     * if the partition has enough space.
     * <br>
     * Since the operating system does the actual work of getting the information in most cases
     * it is recommended that you specify as absolute a drive path as you can, e.g., instead of
     * specifying only the drive, specify the fully qualified path with the drive.
     *
     * @param partition  specify a file on the partition to be returned, the file need not exist
     *
     * @return space for partition in bytes
     *
     * @exception ServiceException could not determine free space
     */
	public native long getPartitionFreeSpace(String partition) throws ServiceException;

	/**
     * Gets a list of the mounted partitions.  This method fetches the information
     * from /etc/mnttab on the system.
     *
     * @return the mounted partitions
     *
     * @exception ServiceException could not get mounted partitions
     */
    public String[] getPartitionNames() throws ServiceException {
    	return this.getMnttab().getMountPoint();
    }

	/**
     * Gets the type of the partition.
     *
     * @param partition  partition for which to return type, standard file
     *                   specification rules apply
     *
     * @return the partition type for the partition
     *
     * @exception ServiceException could not get partition type
     */
    public int getPartitionType( String partition ) throws ServiceException {
        	
        partition = partition.trim();
        // Only a name under "/dev/" ending in "cd", "fd" or "rmt" yields 2; everything else,
        // including leading or trailing spaces that trim removes, yields 1. For example, "/dev/fd"
        // gives 2 and "/export/home" gives 1.
        return (((partition.startsWith( "/dev/" ))
        		&& (partition.substring(5).endsWith( "cd" )
        		|| (partition.substring(5).endsWith("fd"))
        		|| (partition.substring(5).endsWith("rmt")))) ? 2 : 1);
    }

	protected String getStandardInstallDirectory() throws ServiceException {
		return File.separator + "opt";
	}

    public int getSystemCompatibility() {
		return SystemCompatability.getScore();
	}

	protected String getTempDirectory() throws ServiceException {
		return File.separator + "tmp";
	}

    protected void initialized() {
    	super.initialized();
		LibraryLoader.loadLibrary(getServices());
    }

	/**
     * Determines whether a partition is writable by the current user.
     *
     * @param partition  partition for which to test writability, standard file specification rules apply
     *
     * @return true if writable
     *
     * @exception ServiceException could not determine partition writability
     */
    public boolean isPartitionWritable( String partition ) throws ServiceException {
    	
    	String[] options;

		int i = 0;
		try {
			// The lookup uses the same exact-match scan and error as getPartitionFormat.
			while (!getMnttab().getMountPoint(i).equals(partition)) {
				i++;
			}
		}
		catch (ArrayIndexOutOfBoundsException e) { 
			throw new ServiceException(314, 
									   LocalizedStringResolver.resolve("com.installshield.wizard.platform.solaris.i18n.SolarisResources", "solaris.ppk.invalid.parameter", new String[] { partition }));
		}
		
		options = mnttab.getOptions(i);
		
		boolean result = false;
		
		// The partition counts as writable only if one mount option is exactly "rw"; a missing
		// option or one spelled differently gives false.
		for (int j = 0; j < options.length; j++) {
			if (options[j].equals("rw")) {
				result = true;
				break;
			}
		}
		return result;
    }

    /**
     * Sets the file attributes for the specified file. Not all attributes have
     * to be set when calling this method.
     *
     * @param file        name of destination file, standard file specification
     *                    rules apply
     * @param attributes  file attributes to set on file
     *
     * @exception ServiceException could not set file attributes
     */
    public void setFileAttributes(String file, FileAttributes attributes) throws ServiceException {
    	// The attributes are turned into a single numeric mode and applied natively, so any
    	// attribute left unset takes whatever value getMode derives for it.
    	setFileMode(file, GenericUnixFileAttributes.getMode(attributes));
    }

    /**
     * Sets the created date for the specified file. On this platform the
     * modified date is set instead.
     *
     * @param fileName    file to update, standard file specification rules apply
     * @param date        the date in milliseconds
     *
     * @exception ServiceException could not set file date
     */
	public void setFileCreated( String fileName, long date ) throws ServiceException {
        setFileModified(fileName, date);
    }

    public void setFileExecutable(String file) throws ServiceException {
    	FileAttributes attribs = getFileAttributes(file);

    	// Mask 292 is turned on in the current attributes, so bits already set in the mode are
    	// kept.
    	int attribMask = 292;

    	attribs.setAttributeState(attribMask,true);
    	setFileMode(file, GenericUnixFileAttributes.getMode(attribs));
    }

    private native void setFileMode(String file, int mode) throws ServiceException;

    /**
     * Sets the file modified date for the specified file.
     *
     * @param fileName    source file from which to get the date, standard file specification rules apply
     * @param date        the date in milliseconds
     *
     * @exception ServiceException could not set modified file date
     */
    public native void setFileModified( String fileName, long date ) throws ServiceException;

    public void setFileOwner(String file, String userid) throws ServiceException {
    	// A null group is passed to the native chown, so only the owner is meant to change here;
    	// setFileOwnerGroup passes a null owner the same way.
    	chown(file, userid, null);
    }

    public void setFileOwnerGroup(String file, String groupid) throws ServiceException {
    	chown(file,null,groupid);
    }

   	/**
     * Sets the specified set of file times on the file.
     *
     * @param fileName    source file from which to get the dates, standard file specification rules apply
     * @param lastAccess  the last access time in milliseconds
     * @param lastWrite   the last write time in milliseconds
     * @param lastCreate  the creation time in milliseconds
     *
     * @exception ServiceException could not set the file times
     */
    public native void setFileTimes( String fileName, long lastAccess, long lastWrite, long lastCreate ) throws ServiceException;
	
    public boolean supportsLongFileNames(String partition) throws ServiceException {
        return true;
    }

	public void validateFileName( String fileName ) throws ServiceException{
		// Any of these characters anywhere in the name rejects it; an empty name always passes.
		String invalidChars = ":*?\"<>|^!";
	
		for (int i=0; i<fileName.length(); i++)
			if (invalidChars.indexOf(fileName.charAt(i)) != -1)
				throw new ServiceException(315,
					LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources",
					"FileServiceImpl.invalidCharacters",
					new String[] {invalidChars}));
	}
	
	/**
     *  Sets the system umask.
     *
     */
	public native void setSystemUMask(int umask) throws ServiceException;

	/**
     *  Gets the current system umask.
     *
     */
	public native int getSystemUMask() throws ServiceException;

	/**
	 *	Method to add/remove files to readableDeferredList
	 *	
	 */
	void addToDeferredList( String file ) {
		// The list is created lazily; cleanup does nothing while it is still null.
		if( readableDeferredList == null )
			readableDeferredList = new Vector();
		readableDeferredList.addElement( file );
	}
	
	void removeFromDeferredList( String file ) {
		if( readableDeferredList != null && readableDeferredList.size() > 0 ) {
			readableDeferredList.removeElement( file );
		}
	}
	
	public void createSymbolicLink(String target, String linkName, boolean forceLink) throws ServiceException{
		GenericUnixCommands.createSymbolicLink(target, linkName, forceLink);
	}
	public void removeSymbolicLink(String linkName) throws ServiceException{
		GenericUnixCommands.removeSymbolicLink(linkName);
	}
}

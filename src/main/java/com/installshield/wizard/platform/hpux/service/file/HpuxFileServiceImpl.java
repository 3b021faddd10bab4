/*
 * Supplies the HP-UX file service by overriding the pure-Java implementation with native calls,
 * shell commands and fixed system paths. initialized loads the native libraries through HpuxUtils,
 * and that must happen before any native method here can be called. Partition queries read a table
 * of /etc/mnttab built on first use, while permissions, ownership, times and umask go to native
 * code. Copy, move and delete also run natively; a non-null file name they return is queued for
 * removal at exit through SystemUtilService. Directory deletion runs rm and rmdir through sh with
 * quoted paths, and symbolic links are handled by the generic Unix helpers.
 */
package com.installshield.wizard.platform.hpux.service.file;

import com.installshield.util.CommandResult;
import com.installshield.util.CommandUtils;
import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.platform.common.util.GenericUnixCommands;
import com.installshield.wizard.platform.common.util.GenericUnixFileAttributes;
import com.installshield.wizard.platform.hpux.HpuxUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileServiceImplementor;
import com.installshield.wizard.service.file.PureJavaFileServiceImpl;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.File;

public class HpuxFileServiceImpl extends PureJavaFileServiceImpl implements FileServiceImplementor
{
    private FileSysTable mnttab = null;	// instantiated by call to getMountTab()

    private void say(String s) {
        String debug = System.getProperty("is.debug");
        if (debug != null && debug.length() > 0) {
            System.out.println("HpuxFileService: "+s);
        }
    }

    public void initialized()
    {
	super.initialized();

	// Runs after the superclass setup so getServices() is available. If loading fails, HpuxUtils
	// only logs it, and calls to the native methods below then throw UnsatisfiedLinkError.
	HpuxUtils.loadLibrary(getServices());
    }

    /** Return compatibility score. */
    public int getSystemCompatibility()
    {
        return HpuxUtils.getCompatibilityScore();
    }

    /** @return /var/adm */
    protected String getLogFileDirectory()
    {
        return File.separator+"var"+File.separator+"adm";
    }

    /** @return /opt */
    protected String getStandardInstallDirectory() throws ServiceException
    {
        return File.separator+"opt";
    }

    protected String getTempDirectory() throws ServiceException {
	return File.separator+"tmp";
    }

    private FileSysTable getMountTab() throws ServiceException
    {
	// Parsed once per service instance; every later partition query reuses this table.
	if (mnttab == null) {
	    String tabname = File.separator+"etc"+File.separator+"mnttab";
	    mnttab = new FileSysTable(tabname);
	}

	return mnttab;
    }

    public String[] getPartitionNames() throws ServiceException
    {
	return getMountTab().getMountPts();
    }

    public String getPartitionFormat(String name) throws ServiceException
    {
	return getMountTab().getEntry(name).getFSType();
    }

    public native long getPartitionFreeSpace(String name)
	throws ServiceException;

    public long getPartitionFreeSpace(String name, long requiredBytes)
	throws ServiceException
    {
	// requiredBytes is ignored; the result is the native free-space figure for the partition.
	return getPartitionFreeSpace(name);
    }

    public int getPartitionType(String name) throws ServiceException
    {
	FileSysTabEnt entry = getMountTab().getEntry(name);
	// Only the cdfs filesystem type maps to 2; every other type maps to 1.
	if (entry.getFSType().equals("cdfs")) {
	    return 2;
	} else {
	    return 1;
	}
    }

    public native boolean supportsLongFileNames(String dirName)
	throws ServiceException;

    public native String getFileOwner(String name) throws ServiceException;

    public native String getFileOwnerGroup(String name) throws ServiceException;

    public FileAttributes getFileAttributes(String fileName) throws ServiceException {
	// Attributes are derived from the native mode bits, so reading them needs the native library.
	return GenericUnixFileAttributes.getAttributeObject(fileName,getFileMode(fileName));
    }

    public void setFileCreated(String name, long time) {
	// NO-OP
    }

    public native void setFileModified(String name, long time)
	throws ServiceException;

    public native void setFileTimes(String name, long created, long modified, long accessed) throws ServiceException;

    private native int getFileMode(String name) throws ServiceException;

    private native void setFileMode(String name, int mode) throws ServiceException;

    public void setFileAttributes(String fileName, FileAttributes atts) throws ServiceException {
	// The attribute object is turned back into one mode word and applied in a single native call,
	// replacing the whole mode.
	setFileMode(fileName,GenericUnixFileAttributes.getMode(atts));
    }

    /** Set the specified file as executable.
	@param filePath the file. */
    public void setFileExecutable(String filePath) throws ServiceException
    {
	// Read-modify-write: the existing bits stay, and only the user, group and other execute bits
	// are added.
	int mode = getFileMode(filePath);
	mode |= (GenericUnixFileAttributes.S_IXUSR |
		 GenericUnixFileAttributes.S_IXGRP |
		 GenericUnixFileAttributes.S_IXOTH);

	setFileMode(filePath, mode);
    }

    public native void setFileOwner(String name, String user)
	throws ServiceException;

    public native void setFileOwnerGroup(String name, String group)
	throws ServiceException;

    private native String hpuxCopyFile(String srcName, String dstName, boolean overwrite) throws ServiceException;
    public int copyFile(String srcName, String dstName, boolean overwrite) throws ServiceException {
	say("copyFile("+srcName+", "+dstName+", "+overwrite+")");

	// A non-null name returned by the native copy is queued for deletion at exit when
	// SystemUtilService is available, and otherwise nothing is queued.
	String backname = hpuxCopyFile(srcName,dstName,overwrite);
	if (backname != null) {
	    say("adding "+backname+" to deleteFileOnExit list");

            SystemUtilService service = (SystemUtilService)getServices().getService(SystemUtilService.NAME);
            if (service != null) {
		service.deleteFileOnExit(backname);
            }
	}

	// 0 on every path that returns normally; failures reach the caller only as a ServiceException.
	return 0;
    }

    private native String hpuxMoveFile(String srcName, String dstName, boolean overwrite) throws ServiceException;
    public int moveFile(String srcName, String dstName, boolean overwrite) throws ServiceException {
	say("moveFile("+srcName+", "+dstName+", "+overwrite+")");

	// Handled like copyFile: the returned name, if any, is scheduled for deletion at exit, and 0
	// is returned.
	String backname = hpuxMoveFile(srcName,dstName,overwrite);
	if (backname != null) {
	    say("adding "+backname+" to deleteFileOnExit list");

            SystemUtilService service = (SystemUtilService)getServices().getService(SystemUtilService.NAME);
            if (service != null) {
		service.deleteFileOnExit(backname);
            }
	}

	return 0;
    }

    private native String hpuxDeleteFile(String name) throws ServiceException;
    public int deleteFile(String name) throws ServiceException {
	say("deleteFile("+name+")");

	int success = 0;

	// Unlike copy and move, the result follows the native call: 1 when it returned a name, which
	// is then scheduled for deletion at exit, and 0 when it returned null.
	String backname = hpuxDeleteFile(name);
	if (backname != null) {
	    say("adding "+backname+" to deleteFileOnExit list");
            SystemUtilService service = (SystemUtilService)getServices().getService(SystemUtilService.NAME);
            if (service != null) {
		service.deleteFileOnExit(backname);
            }
	    success = 1;
	}

	return success;
    }

	/** Wraps a path in single quotes so the shell takes it as one literal word. */
	private static String shellQuote(String s) {
		// Example: a'b becomes 'a'\''b'. The embedded quote closes the literal, adds an escaped
		// quote and reopens it. Null passes through unchanged.
		if (s == null) {
			return null;
		}
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/** @see com.installshield.wizard.service.file.FileService
	*/
	public int deleteDirectory(String dirName, boolean ifEmpty, boolean includeSubDirs)
		throws ServiceException {

		int returnValue = 0;
		boolean error = false;
		String errorMessage = "";
		String dirCmdString;
		CommandResult info;

        // Relative names are resolved against the current directory. A directory whose parent is
        // null is the filesystem root and is refused with code 305.
        String fullDirName = createFileName(getCurrentDirectory(), dirName);
		if (fileExists(fullDirName) && isDirectory(fullDirName) && (getParent(fullDirName) == null)){
			throw new ServiceException(305,
				"deleteDirectory cannot be used to delete the root directory");
		}

		// A path that is not a directory does nothing and returns 0.
		if (isDirectory(fullDirName)) {

			if (!ifEmpty && !includeSubDirs) {

				try {
					//Erase all files inside fullDirName, dot files too, then the directory itself
					dirCmdString = shellQuote(FileUtils.appendSeparator(fullDirName,getSeparator()));
					info = CommandUtils.executeCommand("sh",
					new String[]{"-c", "rm -f " + dirCmdString + "* " + dirCmdString + ".[!.]* " + dirCmdString + "..?*"});
					// rmdir runs only after rm succeeds; either failure keeps that command's
					// stderr for the exception thrown at the end.
					if (info.getExitCode() == 0) {
						info = CommandUtils.executeCommand("sh",
						new String[]{"-c", "rmdir " + shellQuote(fullDirName)});

					if (info.getExitCode() != 0) {
					error = true;
					errorMessage= info.getStderr();
					}
					} else {
					error = true;
					errorMessage = info.getStderr();
					}
				} catch (Exception genErr) {
					throw new ServiceException(genErr);
				}
			} else if (ifEmpty && !includeSubDirs) {

				try {
					// rmdir refuses a non-empty directory, which gives the only-if-empty
					// behaviour.
					info = CommandUtils.executeCommand("sh",
					new String[]{"-c", "rmdir " + shellQuote(fullDirName)});

					if (info.getExitCode() != 0) {
						error = true;
						errorMessage= info.getStderr();
					}
				} catch (Exception genErr) {
					throw new ServiceException(genErr);
				}

			} else if (!ifEmpty && includeSubDirs) {

				try {
					//Must erase all files and folders inside fullDirName

					info = CommandUtils.executeCommand("sh",
					new String[]{"-c",	"rm -rf " + shellQuote(fullDirName)});

					if (info.getExitCode() != 0) {
						error = true;
						errorMessage= info.getStderr();
					}
				} catch (Exception genErr) {
					throw new ServiceException(genErr);
				}

			} else { //only if empty, including sub directories

				// With both flags set the superclass does the work, given dirName as passed in,
				// and its return value is passed back.
				returnValue = super.deleteDirectory(dirName, ifEmpty, includeSubDirs);
			}

		}

		// Command failures end in one ServiceException with code 2 and the captured stderr; an
		// exception from running a command is wrapped and thrown at once instead.
		if (error) {
			throw new ServiceException(2,
					"Error deleting directory: " + errorMessage);
		}

		return returnValue;
	}


	/**
		@see com.installshield.wizard.service.file.FileService#validateFileName(String)
	*/
	public void validateFileName(String fileName) throws ServiceException {

		// Any one of these characters rejects the name with code 315 and a localized message
		// listing the set. An empty name passes, and so does '/', so paths with separators are
		// accepted.
		final String invalidChars = ":*?\"<>|^!";

		// Check for invalid characters
		for (int i=0; i<fileName.length(); i++) {
			if (invalidChars.indexOf(fileName.charAt(i))!=-1) {
				throw new ServiceException(315,
					LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources",
					"FileServiceImpl.invalidCharacters", new String[]{invalidChars}));
			}
		}
	}

	/**
	The umask is a system defined variable that is inherited by all programs.
	It serves to mask unwanted permissions.  This method will allow the user
	to set the umask value.
	@param mask The bit mask with a value of 0 meaning don't mask and a value of 1 meaning do mask.
	@exception ServiceException
	 */
	public native void setSystemUMask(int mask)
	throws ServiceException;

	/**
	Retrieves the umask value.
	@return The bit mask with a value of 0 meaning don't mask and a value of 1 meaning do mask.
	@exception ServiceException
	*/
	public native int getSystemUMask()
	throws ServiceException;
	
	/**
	  *  Create link to existing file.
	  */
	public void createSymbolicLink( String targetName, String linkName, boolean overwrite ) throws ServiceException{
		GenericUnixCommands.createSymbolicLink( targetName,linkName,overwrite );
	}
	
	/**
	  *  Remove symbolic link.
	  */
	public void removeSymbolicLink( String linkName ) throws ServiceException{
		GenericUnixCommands.removeSymbolicLink( linkName );
	}
}

package com.installshield.wizard.platform.macosx.service.file;

import com.installshield.util.CommandResult;
import com.installshield.util.CommandUtils;
import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.platform.common.util.GenericUnixCommands;
import com.installshield.wizard.platform.common.util.GenericUnixFileAttributes;
import com.installshield.wizard.platform.macosx.MacOSXUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.file.FileServiceImplementor;
import com.installshield.wizard.service.file.PureJavaFileServiceImpl;

import java.io.File;

public class MacOSXFileServiceImpl extends PureJavaFileServiceImpl implements
		FileServiceImplementor {

    /**
     * Scores the system compatibility of <code>FileService</code>.
     *
     * @return compatibility score
     */
    public int getSystemCompatibility() {
        return MacOSXUtils.getSystemCompatibility();
    }

    protected void initialized() {
        // Loading failure is only reported. The native methods below would then fail with
        // UnsatisfiedLinkError when called.
        super.initialized();
        try {
            MacOSXUtils.loadLibrary(
                this.getServiceResource(MacOSXUtils.getJNILibraryResourceName()),
                MacOSXUtils.getJNILibraryName());
        } catch (Exception ex) {
            // Print a warning but continue because not all of macosx is dependent on the native library.
            System.out.println(LocalizedStringResolver.resolve("com.installshield.wizard.platform.macosx.i18n.MacOSXResources",
                "serviceCannotLoadJniLibrary", new String[] {FileService.NAME, MacOSXUtils.getJNILibraryName()}));
            ex.printStackTrace();
        }
    }


	//------------------------------------------------------------------------------
	// native methods
	//------------------------------------------------------------------------------

	private native void chown( String path, String owner, String group )
		throws ServiceException;
	private native int getFileMode( String path )
		throws ServiceException;
	private native void setFileMode( String path, int mode )
		throws ServiceException;
	private native short getPartitionMountFlags( String partition )
		throws ServiceException;
	private native String getPartitionFormatName( String partition )
		throws ServiceException;
	/**
	 * Native implementation of setFileTimes()
	 */
	public native void setFileTimes(String fileName, long createdTime, long accessTime, long modifiedTime )
		throws ServiceException;
	public void setFileCreated(String fileName, long date) throws ServiceException {
		// the creation time is applied as the modification time
		setFileModified(fileName, date);
	}
	public native void setFileModified(String fileName, long date) throws ServiceException;

    protected String getLibraryDirectory()
        throws com.installshield.wizard.service.ServiceException {
    	// On File.separator "/" this gives "/usr/lib".
    	return File.separator + "usr" + File.separator + "lib";
    }

	protected String getStandardInstallDirectory()
		throws com.installshield.wizard.service.ServiceException {
		// On File.separator "/" this gives "/Applications".
		return File.separator + "Applications";
	}

	protected native String getTempDirectory()
		throws com.installshield.wizard.service.ServiceException;

	public native String[] getPartitionNames()
		throws com.installshield.wizard.service.ServiceException;

	public native long getPartitionFreeSpace( String name )
		throws com.installshield.wizard.service.ServiceException;

    public FileAttributes getFileAttributes( String filePath )
	    throws com.installshield.wizard.service.ServiceException {
    	return GenericUnixFileAttributes.getAttributeObject(filePath, getFileMode( filePath ));
    }

    public void setFileAttributes( String filePath, FileAttributes attributes )
	    throws com.installshield.wizard.service.ServiceException {
    	setFileMode( filePath, GenericUnixFileAttributes.getMode(attributes));
    }

    public void setFileExecutable( String filePath )
	    throws com.installshield.wizard.service.ServiceException {
    	FileAttributes attribs = getFileAttributes(filePath);
    	// The bits in this mask are turned on. All other mode bits keep their current state.
    	final int attribMask = 292;
    	attribs.setAttributeState(attribMask, true);
    	setFileMode( filePath, GenericUnixFileAttributes.getMode(attribs));
    }

	/**
	 * Returns the owner of a file.
	 *
	 * @param filePath path to file
	 * @exception ServiceException
	 */
    public native String getFileOwner( String filePath )
		throws ServiceException;


	/**
	 * Sets the owner of a file.
	 *
	 * @param filePath path to file
	 * @param userid name or uid of owner
	 * @exception ServiceException
	 */
    public void setFileOwner( String filePath, String userid )
        throws com.installshield.wizard.service.ServiceException {

		// Passing null for the group changes only the owner.
		chown( filePath, userid, null );
    }

	public native String getFileOwnerGroup( String filePath )
		throws ServiceException;

    /**
     * Sets the group owner of a file.
     *
     * @param filePath path to file
     * @param groupid name or gid of group
	 * @exception ServiceException
     */
    public void setFileOwnerGroup( String filePath, String groupid )
        throws com.installshield.wizard.service.ServiceException {

		// Passing null for the owner changes only the group.
		chown( filePath, null, groupid );
    }



	//------------------------------------------------------------------------------
	// determines whether the partition supports long file names
	//------------------------------------------------------------------------------

	public boolean supportsLongFileNames( String partition )
		throws com.installshield.wizard.service.ServiceException {

		// assume everything does
		return true;
	}


	//------------------------------------------------------------------------------
	// determines whether the partition is a local partition
	//------------------------------------------------------------------------------

	private static final short MACOSX_LOCAL_MOUNT_FLAG = 0x1000;

	public int getPartitionType( String partition )
		throws com.installshield.wizard.service.ServiceException {

		short mountFlags = getPartitionMountFlags( partition );
		System.out.println("mountFlags = "+mountFlags);
		int returnValue;
		// The result is 1 only if every bit of the local flag is set, and 2 otherwise.
		if ( (mountFlags & MACOSX_LOCAL_MOUNT_FLAG) == MACOSX_LOCAL_MOUNT_FLAG ) {
			// local partition
			returnValue = 1;
		} else {
			// unknown partition type
			returnValue = 2;
		}
		return returnValue;
	}


	/**
	 * Returns the partition file system format
	 *
	 * @param partition name of partition to check
	 * @exception ServiceException
	 */
    public String getPartitionFormat(String partition) throws ServiceException
    {
        return getPartitionFormatName(partition);
    }

    /**
     * Sets the system umask.
     * @param mask
     * @throws com.installshield.wizard.service.ServiceException
     */
    public native void setSystemUMask( int mask )
        throws ServiceException;

    /**
     * Returns the system umask.
     */
    public native int getSystemUMask()
        throws ServiceException;

    protected boolean acceptDirectoryListEntry(String dirName, String fileName, int acceptedType) throws ServiceException {
        // The data file is hidden from listings, so callers never see it as content of a
        // directory.
        if (fileName.trim().equals(DATA_FILE_NAME))
            return false;
        return super.acceptDirectoryListEntry(dirName, fileName, acceptedType);
    }

    /**
     * deleteDirectory
     * on MacOS X, we remove the DATA_FILE so that
     * the files will disappear physically.
     * @param name
     * @param onlyIfEmpty
     * @param deleteSubdirectoriesAndFiles
     * @return
     * @throws com.installshield.wizard.service.ServiceException
     */
    public int deleteDirectory(String name, boolean onlyIfEmpty, boolean deleteSubdirectoriesAndFiles)
      throws com.installshield.wizard.service.ServiceException{

         int returnValue = 0;

         boolean error = false;
         String errorMessage = "";

         // Relative names are resolved against the service's current directory. Absolute names are
         // assumed to be left as given.
         String dirName = createFileName( getCurrentDirectory(), name );

         //Do not allow the root directory to be passed to deleteDirectory, could be disasterous.
         if(fileExists( dirName ) && isDirectory( dirName ) && getParent( dirName ) == null){
             // Refuses any existing directory with no parent, so none of the shell deletions below
             // can run against the root.
             throw new ServiceException(305, "deleteDirectory cannot be used to delete the root directory");
         }

         //From here on the target is a directory.
         if(isDirectory( dirName )){
             //Neither only if empty nor including sub-directories: delete the files, then the directory
             if(!onlyIfEmpty && !deleteSubdirectoriesAndFiles){
                 try{

                     //Force delete ALL FILES!!!!!!!!!!!
                     //The path is passed as a positional argument; the glob stays outside the quotes.
                     String dirCmdString = FileUtils.appendSeparator(dirName, this.getSeparator());
		             // The directory goes in as $1 after "sh" fills $0. It stays quoted while the
		             // globs sit outside the quotes, so spaces or shell characters in the path are
		             // not reinterpreted; the last two match the names that begin with a dot. Without
		             // -r, subdirectories survive and the rmdir that follows fails, which is reported
		             // as an error.
		             CommandResult info = CommandUtils.executeCommand( "sh", new String[]{ "-c", "rm -f \"$1\"* \"$1\".[!.]* \"$1\"..?*", "sh", dirCmdString });

  		             if(info.getExitCode() == 0){

                         //Remove the data file, should the globs have left it.
                         deleteDataFile(dirName);

                         //Now delete the directory, should work as it is empty now.
                         info = CommandUtils.executeCommand( "sh", new String[]{ "-c", "rmdir \"$1\"", "sh", dirName });

                         if(info.getExitCode() != 0){
                             error = true;
                             errorMessage = info.getStderr();
                         }
                     }
                     else{
                         error = true;
                         errorMessage = info.getStderr();
                     }
                 }
                 catch(Exception genErr){
                     throw new ServiceException(genErr);
                 }

             }
             else if(onlyIfEmpty && !deleteSubdirectoriesAndFiles){
                 try{


                     //Remove the data file.
                     deleteDataFile(dirName);

                     //Now delete the directory, should work as it is empty now.

                     CommandResult info =
                        CommandUtils.executeCommand(
                           "sh",
                           new String[]{ "-c", "rmdir \"$1\"", "sh", dirName });

                     if(info.getExitCode() != 0){
                         error = true;
                         errorMessage = info.getStderr();
                     }

                 }
                 catch(Exception genErr){
                     throw new ServiceException(genErr);
                 }

             }
             else if(!onlyIfEmpty && deleteSubdirectoriesAndFiles){
                 try{
		             CommandResult info =
			            CommandUtils.executeCommand(
				           "sh",
				           new String[]{ "-c", "rm -rf \"$1\"", "sh", dirName });

			         if(info.getExitCode() != 0){
			             error = true;
			             errorMessage = info.getStderr();
			         }

                 }
                 catch(Exception genErr){
                     throw new ServiceException(genErr);
                 }
             }
             else{
               	// Only the case with both flags true reaches the superclass, and only that case
               	// can return a nonzero value.
               	returnValue = super.deleteDirectory( name, onlyIfEmpty, deleteSubdirectoriesAndFiles );
             }
         }

         if(error){
             // A nonzero exit from any shell step is reported as code 2 with that command's
             // stderr.
             throw new ServiceException(2, "Error deleting directory: " + errorMessage);
         }

         return returnValue;
    }

    protected boolean deleteDirectoryImpl(String directoryName) throws ServiceException {
        // The data file is removed before File.delete(), which fails on a directory that is not
        // empty.
        deleteDataFile(directoryName);

        return new File(directoryName).delete();
    }

    private void deleteDataFile(String directoryName) throws ServiceException {
        String dataFile = createFileName(directoryName, DATA_FILE_NAME);
        if (fileExists(dataFile)) {
            deleteFile(dataFile);
        }
    }

    protected long calculateDirectorySizeImpl(String directoryName) throws ServiceException {
        long directorySize = 0;
        String dataFile = createFileName(directoryName, DATA_FILE_NAME);
        // The data file's size is included only when the file exists. A directory without one adds
        // 0 here.
        if (fileExists(dataFile))
            directorySize += getFileSize(dataFile);
        return directorySize;
    }

    public void validateFileName(String fileName) throws ServiceException {
        // Any one of these characters rejects the name with code 315. An empty name passes.
        String invalidChars = ":*?\"<>|^!";
        for (int i=0; i < fileName.length(); i++)
            if (invalidChars.indexOf(fileName.charAt(i)) != -1)
                throw new ServiceException(
                    315,
                    LocalizedStringResolver.resolve(
                        "com.installshield.wizard.i18n.WizardResources",
                        "FileServiceImpl.invalidCharacters", new String[] {invalidChars} ));
    }

    public void createSymbolicLink(String target, String linkName, boolean overwrite)
            throws ServiceException {
        GenericUnixCommands.createSymbolicLink(target, linkName, overwrite);
    }

    private static final String DATA_FILE_NAME = ".DS_Store";
}

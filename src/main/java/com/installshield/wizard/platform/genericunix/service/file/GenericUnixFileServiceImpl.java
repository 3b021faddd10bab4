package com.installshield.wizard.platform.genericunix.service.file;

import com.installshield.util.CommandResult;
import com.installshield.util.CommandUtils;
import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.ProcessExecException;
import com.installshield.wizard.platform.common.util.GenericUnixCommands;
import com.installshield.wizard.platform.common.util.GenericUnixFileAttributes;
import com.installshield.wizard.platform.genericunix.GenericUnixPlatform;
import com.installshield.wizard.platform.genericunix.utils.GenericUnixShellInterface;
import com.installshield.wizard.platform.genericunix.utils.GenericUnixUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.file.PureJavaFileServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class GenericUnixFileServiceImpl extends PureJavaFileServiceImpl {

    /** This is the format used by the 'touch' command that is used to change the file times in 
        the setFileTimes() method */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm"); 

    /** 
     * Returns the compatibility level for this service, as reported by
     * GenericUnixPlatform.getSystemCompatibility().
     *
     * @return compatiblity level
     */
    public int getSystemCompatibility() {	

        // Debug output is printed only when the is.debug system property is set. The value itself
        // is not checked.
        if (System.getProperty("is.debug")!=null)
            System.out.println("GenericUnixFileServiceImpl returns compatibility: " + GenericUnixPlatform.getSystemCompatibility());

        return GenericUnixPlatform.getSystemCompatibility();
    }

    /**
     * This method is called once the service is loaded.
     */
    protected void initialized(){
        // The superclass is initialized first, before the shell script resource is looked up
        // through this service.
        super.initialized();

        try{
            URL url=getServiceResource(GenericUnixUtils.getGenericUnixServiceResHome()+
		                             	GenericUnixUtils.getGenericUnixShellScriptSupport());
            GenericUnixShellInterface.initialize(url);
        }
        catch(Exception ex){
            // A failed script setup is only logged, so loading continues. Later native calls
            // depend on GenericUnixShellInterface having been initialized here.
            System.out.println(LocalizedStringResolver.resolve("com.installshield.wizard.platform."+
                                                               "genericunix.i18n.GenericUnixResources",
                                                               "genericunix.scriptInitializationFailure",
                                                               new String[]{ FileService.NAME,
                                                               GenericUnixUtils.getGenericUnixShellScriptSupport()}));

            ex.printStackTrace();
        }
    }

    /**
     * @param directory
     *
     * @param ifEmpty Delete the directory only if it is empty
     * @param includeSubDirs Also remove all the subdirectories.
     *
     * @throws ServiceException when error occurs.
     *
     */
    public int deleteDirectory(String directory, boolean ifEmpty, boolean includeSubDirs) throws ServiceException{

        int returnValue = 0;
        boolean error = false;
        String errorMessage = "";
        String dirCmdString;
        CommandResult info;

        /* resolve the directory against the current directory */
        String dirName = createFileName(getCurrentDirectory(), directory);

        /* refuse to delete the root directory */
		if(fileExists(dirName) && isDirectory(dirName) && getParent(dirName) == null){
            throw new ServiceException(305, 
                                       "deleteDirectory cannot be used to delete the root directory");
        }

        // If the name is not a directory, nothing is deleted and 0 is returned without an error.
        if(isDirectory(dirName)){
            /* delete the files in the directory, then the directory itself */
            if(! ifEmpty && !includeSubDirs){
                try{
                    // delete all the files in the directory first because rmdir 
                    // won't delete the dir with files under it.
                    // The path is passed as a positional parameter so the shell
                    // does not interpret it; the glob stays outside the quotes.
                    dirCmdString = FileUtils.appendSeparator(dirName, 
                                                             getSeparator());

                    // Appending the separator makes "$1"* expand to the entries inside the
                    // directory. The path is passed as $1 so the shell never parses it, and the
                    // glob stays outside the quotes. The "sh" before it fills $0. Without -r, rm
                    // only removes plain files and links, so a subdirectory makes rm exit non-zero
                    // and the directory is left in place.
                    info = CommandUtils.executeCommand("sh", new String[] {"-c",
                                                                           "rm -f \"$1\"*", "sh", dirCmdString} );

                    if(info.getExitCode() == 0){

                        // rmdir runs only after every file was removed, and it still fails if
                        // anything is left inside. Its stderr then becomes the error message.
                        info = CommandUtils.executeCommand("sh", new String[] {"-c",
                                                                               "rmdir \"$1\"", "sh", dirName} );

                        if(info.getExitCode() != 0){
                            error = true;
                            errorMessage = info.getStderr();
                        }
                    }
                    else{
                        error = true;
                        errorMessage = info.getStderr();
                    }

                }catch(Exception genErr){
                    throw new ServiceException(genErr);
                }
            }
            // simply delete the direcory if it's empty, otherwise, back off
            else if(ifEmpty && ! includeSubDirs){
                try{
                    // This fails with a non-zero exit on a non-empty directory, which is how the
                    // "only if empty" rule is enforced.
                    info = CommandUtils.executeCommand("sh", new String[] {"-c",
                                                                           "rmdir \"$1\"", "sh", dirName} );
                    if(info.getExitCode() != 0){
                        error = true;
                        errorMessage = info.getStderr();
                    }
                }catch(Exception genErr){
                    throw new ServiceException(genErr);
                }

            }
            // delete the directory and everything under it if ifEmpty is false 
            else if(! ifEmpty && includeSubDirs){
                try{
                    // This is the only branch that removes nested content. The same positional $1
                    // quoting keeps spaces and shell characters in the path literal.
                    info = CommandUtils.executeCommand("sh", new String[] {"-c",
                                                                           "rm -rf \"$1\"", "sh", dirName} );
                    if(info.getExitCode() != 0){
                        error = true;
                        errorMessage = info.getStderr();
                    }
                }catch(Exception genErr){
                    throw new ServiceException(genErr);
                }
            }
            // both ifEmpty and includeSubDirs are set
            else{
                // This branch passes the caller's original argument, not the resolved dirName, and
                // returns the superclass result unchanged.
                returnValue = super.deleteDirectory(directory, ifEmpty, includeSubDirs);
            }
        }

        // All shell failures are reported with code 2 and rm/rmdir stderr. Exceptions from
        // launching the command are wrapped separately inside each branch.
        if(error){
            throw new ServiceException(2, 
                                       ("Error deleting directory: " + errorMessage));
        }
        return returnValue;
    }

    /**
     * Sets the file's creationDate, accessDate, and modificationDate times
     * through the native shell support script.
     *
     * @param file Relative or absolute filename of the file.
	 * @param creationDate the timestamp of the file, milliseconds since January 1, 1970.
     * @param accessDate the file's last access date.
     * @param writeDate the file's last modification date.
     *
     * @throws ServiceException if invoking the native method fails.
     */
    public void setFileTimes(String file, long creationDate, long accessDate, long writeDate) throws ServiceException {
        try {
       		// All three dates go through convertDate, so the native call gets minute-precision
       		// strings, not milliseconds. The file name goes through formatFileName so names with
       		// spaces reach the script intact.
       		GenericUnixShellInterface.getNativeObject().invokeMethod("setFileTimes",
				    		new String[] {GenericUnixCommands.formatFileName(file),
				    					  convertDate(creationDate), convertDate(accessDate), 
					    				  convertDate(writeDate)});
        }
        catch (ProcessExecException e) {
            throw new ServiceException(2, 
					   			FileService.NAME +
					   			":Error invoking setFileTimes for " + 
					   			file + 
                       			" Got exception: " +
					   			e);
    	}
    }

    /**
	 * This method does nothing in GenericUnixFileService. setFileTimes() is
	 * used to set the times.
     */
    public void setFileCreated(String fileName, long date) throws ServiceException{}

    /**
     * Sets modification date for a file.
     * @param file the relative or absolute file name.
     * @param date milliseconds since January 1, 1970.
     */
    public void setFileModified(String file, long date) throws ServiceException{

        try {
            // The date is reduced to minute precision by convertDate before it reaches the script.
            GenericUnixShellInterface.getNativeObject().invokeMethod("setFileModified",
												new String[] {GenericUnixCommands.formatFileName(file),
												convertDate(date)});
	    }
        catch (ProcessExecException e) {
            throw new ServiceException(2, 
									   FileService.NAME +
									   ":Error invoking setFileModified for " + 
									   file + 
									   " Got exception: " +
									   e);
	    }
    }

    /**
     * Returns the appropriate directory for shared libraries on the given
     * Platform.
     *
     * @return The directory 
     *
     * @throws ServiceException if an error finding the directory occurs.
     */
    protected String getLibraryDirectory() throws ServiceException{
        // This fixed path is returned without checking that it exists.
        return "/usr/lib";
    }

    /**
     * Returns the standard installation directory for applications or services.
     * In UNIX installations, this is usually <tt>/opt</tt>.
     *
     * @return The directory.
     *
     * @throws ServiceException when error occurs.
     */
    protected String getStandardInstallDirectory() throws ServiceException{
        return "/opt";
    }

    /**
     * Gets the temp directory.
     *
     * @return The directory.
     *
     * @throws ServiceException when error occurs.
     */
    protected String getTempDirectory() throws ServiceException{
        // This fixed path is returned without checking that it exists or is writable.
        return "/tmp";
    }

    /**
     * Returns the relative or absolute filenames of the root directories of all
     * partitions on the local machine. Only entries that exist as directories
     * are returned.
     *
     * @return A list of the partition names.
     *
     * @throws ServiceException when error occurs.
     *
     * @see #getPartitionType		 
     */
    public String[] getPartitionNames() throws ServiceException{

        try{
            File f = null;
            String partition = null;

            Vector partitions = new Vector();
            // The script returns a comma-separated list. An empty reply yields an empty array, and
            // entries that are not existing directories are dropped.
            StringTokenizer tokens = new StringTokenizer( GenericUnixShellInterface.getNativeObject().invokeMethod("getPartitionNames", new String[] {}), ",");
            while( tokens.hasMoreTokens()){
                partition = tokens.nextToken();
                f = new File( partition );
                if( f.exists() && f.isDirectory() ){
                    partitions.addElement(partition);
                }	
            }

            String[] partitionNames = new String[partitions.size()];
            partitions.copyInto(partitionNames);
            return partitionNames;
        }
        catch(ProcessExecException e){
            throw new ServiceException(2, 
                                       FileService.NAME +
                                       ":Error invoking getPartitionNames" +
                                       " - Got exception: " +
                                       e);

        }
    }

    /**
     * Returns the number of free bytes in a partition.
     *
     * @param partitionName The relative or absolute name of the partition.
     *
     * @return The number of free bytes in the partition as a <tt>long</tt>.
     *
     * @throws ServiceException when error occurs.
     */
    public long getPartitionFreeSpace(String partitionName) throws ServiceException{

        try{
            // The reply must be a plain decimal number. A non-numeric reply throws an unchecked
            // NumberFormatException that is not turned into a ServiceException.
            return Long.parseLong( GenericUnixShellInterface.getNativeObject().invokeMethod("getPartitionFreeSpace", new String[] {partitionName}) );
        }
        catch(ProcessExecException e) {
            throw new ServiceException(2, 
                                       FileService.NAME + ":Error invoking getPartitionFreeSpace" +
                                       " for partition" + partitionName + 
                                       " Got exception: " + e);
        }
    }

    /**
     * Reads the FileAttributes from a file and returns a FileAttributes object
     * constructed from the attributes that are set.
     *
     * @param file
     *
     * @return The file attributes.
     *
     * @throws ServiceException when error occurs.
     */
    public FileAttributes getFileAttributes(String file) throws ServiceException{

        try {
            // handle spaces inside of the file name properly.
            String attrib = GenericUnixShellInterface.getNativeObject().invokeMethod("getFileAttributes", 
						                                                             new String[] {GenericUnixCommands.formatFileName( file )});

            // The script's reply is parsed as a decimal int before it is mapped to attributes.
            // Non-numeric output escapes as a NumberFormatException.
            return GenericUnixFileAttributes.getAttributeObject( Integer.parseInt(attrib) );
        }
        catch (ProcessExecException e) {
            throw new ServiceException(2, 
                                       FileService.NAME +
                                       ":Error invoking getFileAttributes for " + 
                                       file + 
                                       " Got exception: " +
                                       e);
        }

    }

    /**
     * Sets the mode bits on a file.  Takes a FileAttributes object and sets the file
     * to the correct access bits on the local UNIX file system.
     * @param file
     *
     * @param attributes the FileAttributes object.
     *
     * @throws ServiceException when error occurs.
     */
    public void setFileAttributes(String file, FileAttributes attributes) throws ServiceException{

        try{
            // Handle the case where the file may have spaces in it...
            GenericUnixShellInterface.getNativeObject().invokeMethod("setFileAttributes", 
                                                                     new String[] {GenericUnixCommands.formatFileName( file ), 
                                                                                   GenericUnixFileAttributes.getGUMode( attributes) });

	    }
        catch (ProcessExecException e) {
            throw new ServiceException(2, 
									   FileService.NAME +
									   ":Error invoking setFileAttributes for " + 
									   file + 
									   " Got exception: " +
									   e);
		}
    }

    /**
     * sets a file to be executable.
     * @param file
     *
     * @throws ServiceException when error occurs.
     */
    public void setFileExecutable(String file) throws ServiceException{
        try{
            // Get the attributes
            FileAttributes attrib = getFileAttributes( file );

            // 292 = OWNER_EXECUTE|GROUP_EXECUTE|OTHERS_EXECUTE (4|32|256): execute for all users
            attrib.setAttributeState( 292, true );

            // Now set the attributes back 	
            setFileAttributes( file, attrib );	

        }
        catch (ServiceException e) {
            throw new ServiceException(2, 
									   FileService.NAME +
									   ":Error invoking setFileExecutable for " + 
									   file + 
									   " Got exception: " +
									   e);
		}
    }

    /**
     * reads the file owners user id. The string that is returned is the 
     * user's name as reported by the native support script.
     *
     * @param file The full path to the file
     *
     * @return The user id.
     *
     * @throws ServiceException when error occurs.
     */
    public String getFileOwner(String file) throws ServiceException{

        try{
            // The owner string is returned exactly as the script prints it, with no trimming or
            // parsing.
            return GenericUnixShellInterface.getNativeObject().invokeMethod("getFileOwner", 
                                                                            new String[] {GenericUnixCommands.formatFileName(file)});
        }
        catch (ProcessExecException e) {
            throw new ServiceException(2, 
									   FileService.NAME +
									   ":Error invoking getFileOwner for " + 
									   file + 
									   " Got exception: " +
									   e);
	    }
    }

    /**
     * sets the file owners user id.
     *
     * @param file The full path to the file.
     * @param userid The user id
     *
     * @throws ServiceException when error occurs.
     */
    public void setFileOwner(String file, String userid) throws ServiceException{

        try{
            // userid is passed unformatted. Only the file name goes through formatFileName.
            GenericUnixShellInterface.getNativeObject().invokeMethod("setFileOwner", 
                                                                     new String[] {GenericUnixCommands.formatFileName(file),
                                                                                   userid} );
        }
        catch (ProcessExecException e) {
            throw new ServiceException(2, 
									   FileService.NAME +
									   ":Error invoking setFileOwner for " + 
									   file + 
									   " Got exception: " +
									   e);
	    }
    }

    /**
     * Get the group id for a file.
     *
     * @param file The full path to the file
     * @return The group id
     *
     * @throws ServiceException when error occurs.
     */
    public String getFileOwnerGroup(String file) throws ServiceException{

        try{
            // The group string is returned exactly as the script prints it.
            return GenericUnixShellInterface.getNativeObject().invokeMethod("getFileOwnerGroup", 
                                                                            new String[] {GenericUnixCommands.formatFileName(file)});
        }
        catch (ProcessExecException e) {
            throw new ServiceException(2, 
									   FileService.NAME +
									   ":Error invoking getFileOwnerGroup for " + 
									   file + 
									   " Got exception: " +
									   e);
	    }
    }

    /**
     * Set a file's group id.
     *
     * @param file The full path to the file
     * @param groupid The group id
     *
     * @throws ServiceException when error occurs.
     */
    public void setFileOwnerGroup(String file, String groupid) throws ServiceException{

        try{
            /* Handle spaces in the file name arg that is passed in... */
            GenericUnixShellInterface.getNativeObject().invokeMethod("setFileOwnerGroup", 
                                                                     new String[] {GenericUnixCommands.formatFileName(file),
                                                                                   groupid} );

        }
        catch(ProcessExecException e){
            throw new ServiceException(2, 
                                       FileService.NAME +
									   ":Error invoking setFileOwnerGroup for " + 
									   file + 
									   " Got exception: " +
									   e);
	    }
    }

    /**
     * checks whether the partition accepts long filenames by creating and
     * deleting a file with a long name in it.
     *
     * @param partitionName the name of the partition to check
     *
     * @return boolean
     * @throws ServiceException when error occurs.
     */
    public boolean supportsLongFileNames(String partitionName) throws ServiceException{
        try{
            // The probe name is longer than old short-name limits. Any failure to create it,
            // including missing permission or a missing partition, is reported as false, not as an
            // error. The delete result is ignored, so a probe file that cannot be removed still
            // yields true.
            File f = new File(partitionName, "com.installshield.wizard.platform.genericunix.service.file.GenericUnixFileService");
            FileOutputStream f0 = new FileOutputStream(f);
            f0.close();
            f.delete();
        }
        catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * Returns partition type.
     *
     * @param partition Relative or absolute partition name.
     * @return 2 for a /dev/ entry ending in cd, fd or rmt, otherwise 1.
     *
     * @throws ServiceException when error occurs.
     *
     * @see #getPartitionNames		 
     */

    public int getPartitionType(String partition) throws ServiceException{ 
        // Surrounding whitespace is ignored. substring(5) strips "/dev/", so "/dev/rmt" and
        // "/dev/fd" give 2, while "/dev/fd0" ends in a digit and gives 1. Anything outside /dev/
        // gives 1.
        partition = partition.trim();

        /* using heuristics here... can we really do better? */
        return (partition.startsWith("/dev/") && 
                (partition.substring(5).endsWith("cd") ||
                 partition.substring(5).endsWith("fd") ||
                 partition.substring(5).endsWith("rmt")) ? 
                2 :
                1);
    }

    /**
     * Returns partition format.
     *
     * @param partition Absolute partition name.
     * @return the partition type
     *
     * @throws ServiceException when error occurs.
     *
     * @see #getPartitionNames		 
     */

    public String getPartitionFormat(String partition) throws ServiceException{ 
        try {
            // The partition name is passed as given, without formatFileName.
            return GenericUnixShellInterface.getNativeObject().invokeMethod("getPartitionFormat", 
                                                                            new String[] {partition});
        }
        catch(ProcessExecException e){
            throw new ServiceException(2, 
                                       FileService.NAME +
                                       ":Error invoking getPartitionFormat for " + 
                                       partition + 
                                       " Got exception: " +
                                       e);
        }
    }

    /**
     * Validates a filename for the current system.
     * On Generic Unix, validateFileName checks the filename for invalid characters. A ServiceException
     * will be thrown if invalid chars are found.
     *
     * @param fileName The filename to validate.
     *
     * @throws ServiceException when error occurs.
     */
    public void validateFileName(String fileName)throws ServiceException{

        // The name is scanned one character at a time, and the first forbidden character throws
        // 315. An empty name passes. Path separators are not in the list, so full paths can be
        // validated.
        String invalidChars = ":*?\"<>|^!";

        for(int i=0; i < fileName.length(); i++)
            if(invalidChars.indexOf(fileName.charAt(i)) != -1){

                throw new ServiceException(315, 
                                           LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", 
                                                                           "FileServiceImpl.invalidCharacters", 
                                                                           new String[] {invalidChars}));
            }
    }

    /**
     * Setting the system UMASK is not supported; this method always throws.
     *
     * @throws ServiceException always.
     */
    public void setSystemUMask(int mode) throws ServiceException{
        // This always throws code 305, so callers must not expect the umask to change.
        throw new ServiceException(305, 
                                   FileService.NAME + "Setting umask is not supported by GenericUnixFileService");
    }

    /**
     * Get the system UMASK settings. The UMASK is a setting on
     * UNIX that controls the permissions applied to files are they are written
     * to diks. The umask settings are based on the octal representation of unix
     * file permissions. They are modeled by the inverse of the permissions. For
     * example, "u=rwx, g=rwx, and o=rwx (full read, write, execute for everybody)
     * would result in a umask setting of 0. The umask value returned is a native value
     * parsed as a decimal integer.
     *
     * @throws ServiceException when error occurs.
     */
    public int getSystemUMask() throws ServiceException{

        try{
            // The reply is parsed as decimal, not octal. A reply of "022" yields 22, not the octal
            // value 18.
            return Integer.parseInt( GenericUnixShellInterface.getNativeObject().invokeMethod("getSystemUMask", new String[] { }) );
        }
        catch(ProcessExecException e){
            throw new ServiceException(2, 
                                       FileService.NAME +
                                       ":Error invoking getSystemUMask" + 
                                       " Got exception: " +
                                       e);
        }
    }

    /**
     * This method converts a long time to the string representation used by
     * the touch command. The format is yyMMddHHmm.
     *
     * @param time the time to convert.
     *
     * @return a String with the format used by the touch command
     */
    private static String convertDate(long time) {
        // The pattern is yyMMddHHmm, so the year is cut to two digits and seconds and milliseconds
        // are dropped. Two times in the same minute give the same string. Formatting uses the
        // JVM's default time zone.
        return sdf.format(new Date(time));
    }

    /**
     * Create symbolic link
     * @param target the name of the file to use as a target.
     * @param linkName the name of the symbolic link to create.
     * @throws ServiceException when error occurs.
    */
    public void createSymbolicLink(String target, String linkName, boolean forceLink) throws ServiceException{
        // Link creation and the forceLink handling are done entirely by GenericUnixCommands.
        GenericUnixCommands.createSymbolicLink(target,linkName, forceLink);
    }

    /**
     * Remove symbolic link
     * @param linkName the name of the symbolic link to remove.
     * @throws ServiceException when error occurs.
     */
    public void removeSymbolicLink(String linkName) throws ServiceException{
        // Link removal is done entirely by GenericUnixCommands.
        GenericUnixCommands.removeSymbolicLink(linkName);
    }

    /**
     * cleans up the native service to release any resources that are held.
     * This essentially shut's down the native shell that we maintain for the service.
     *
     * @throws ServiceException when error occurs.
     */
    public void cleanup() throws ServiceException{
        // This stops the shared native shell, so native-backed methods called after cleanup depend
        // on that shell being started again.
        GenericUnixShellInterface.shutDown();
    }
}

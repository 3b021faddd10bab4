package com.installshield.wizard.platform.solaris;

import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.platform.common.util.GenericUnixCommands;
import com.installshield.wizard.platform.common.util.UnixCrypt;
import com.installshield.wizard.platform.solaris.util.SystemCompatability;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.GroupSpecification;
import com.installshield.wizard.service.security.PureJavaSecurityServiceImpl;
import com.installshield.wizard.service.security.SecurityServiceImplementor;
import com.installshield.wizard.service.security.UserSpecification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.StringTokenizer;

/**
 * This is the concrete Solaris implementation of the <code>SecurityService</code>. It is
 * not meant to be used outside of the product.
 * Details on this service can be found in the description
 * for the <code>SecurityService</code> interface.
 * @see com.installshield.wizard.service.security.SecurityService
 *
 */
public class SolarisSecurityServiceImpl extends PureJavaSecurityServiceImpl
    implements SecurityServiceImplementor {
 
 	public boolean canCurrentUserWrite(String filename) throws ServiceException {

        File file = new File(filename);
        return file.canWrite();
    }

 	/**
     * Create a user account.  Failure to create the user account will result
     * in an exception being thrown.  Information about the user account to be
     * created is contained in the <code>UserSpecification</code> object.
     *
     * @param user the user to create.
     */
    public void createUser(UserSpecification user) throws ServiceException {

    	GenericUnixCommands.createUser(user);
    	
    	// Write the encrypted password into the shadow file, or into the passwd file when there is none
    	String pass = user.getPassword();
        if (pass != null) {
            String shadowFile = "/etc/shadow";
            String passwdFile = "/etc/passwd";
            String shadowBackup = "/etc/shadow.backup";
            String passwdBackup = "/etc/passwd.backup";
    
            File file = new File(shadowFile);
            String userName = user.getUserName();
            // A fresh random salt is used on each call, so the same password produces a different
            // hash every time.
            pass = UnixCrypt.crypt(UnixCrypt.getRandomSalt(), pass);

			try {
	            // The shadow file takes precedence; the passwd file is updated only when no shadow
	            // file exists or the user is not found in it.
	            if (file.exists() && userExists(shadowFile,userName)) {
					rewriteWithBackup(userName,pass,shadowFile,shadowBackup);
				}
				else if (userExists(passwdFile,userName)) {
					rewriteWithBackup(userName,pass,passwdFile,passwdBackup);
				}
			}
			catch(IOException e) {
				throw new ServiceException(e);
			}
		}
    }

	/**
	 * Writes the password into the user's entry of the account file. A backup is copied before the
	 * file is replaced and copied back if rewriting the temporary file fails. Both copies are open
	 * to their owner only and are removed when done; a backup that could not be copied back is kept.
	 */
	private void rewriteWithBackup(String userName,String pass,String fileName,String backupName) throws IOException, ServiceException {
		makeOwnerOnly(backupName);
		copyFile(fileName,backupName);
		String tempFile = FileUtils.createTempFile();
		makeOwnerOnly(tempFile);
		try {
			updateTempFile(userName,pass,tempFile,fileName);
			copyFile(tempFile,fileName);
		}
		catch(Exception ex) {
			copyFile(backupName,fileName);
			new File(backupName).delete();
			throw new ServiceException(ex);
		}
		finally {
			new File(tempFile).delete();
		}
		new File(backupName).delete();
	}

	private String updateUserPassword(String passwdEntry,String pass) {
		StringBuffer line = new StringBuffer();

		// Delimiters are returned as tokens, so for "name:x:1:..." index 0 is the name, index 1
		// the first colon and index 2 the password field that gets replaced. An empty password
		// field yields the next colon at index 2, and the password goes in before it.
		StringTokenizer st = new StringTokenizer(passwdEntry,":",true);
		
		int ctr = 0;
		int passwordIdx = 2;

		while (st.hasMoreTokens()) {
			String thisToken = st.nextToken();
			if (ctr == passwordIdx)
				line.append(thisToken.equals(":") ? pass + ":" : pass);
			else
				line.append(thisToken);

			ctr++;
		}
	
		return line.toString();
	}
		
	/**
	 * Failures while opening or copying are thrown, so callers never go on with a copy that did
	 * not take place.
	 */
	private void copyFile(String source,String destination) throws IOException {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(new File(source));
			out = new FileOutputStream(new File(destination));
			FileUtils.copy(in,out);
		}
		finally {
			try {
				if (in != null)
					in.close();
			}
			catch(Exception ex) {}
			try {
				if (out != null)
					out.close();
			}
			catch(Exception ex) {}
		}
 	}

	/**
	 * Creates the file if it is missing and leaves it readable and writable by its owner only.
	 */
	private void makeOwnerOnly(String fileName) throws IOException {
		new File(fileName).createNewFile();
		Files.setPosixFilePermissions(new File(fileName).toPath(), PosixFilePermissions.fromString("rw-------"));
	}
						
	private void updateTempFile(String user,String pass,String tempFile, String sourceFile) throws Exception {
		BufferedReader reader = null;
		FileOutputStream out = null;
		PrintWriter writer = null;

		reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile)));
		out = new FileOutputStream(tempFile);
		writer = new PrintWriter(out);
		
		String line = reader.readLine();
		while (line != null) {
			// The first colon-separated field is the user name; a blank line produces no token and
			// is copied as it is.
			StringTokenizer st = new StringTokenizer(line.trim(), ":");
			String username = st.hasMoreTokens() ? st.nextToken() : null;
			String output = "";
			
			if (username != null && username.trim().equals(user)) {
				output = updateUserPassword(line,pass);
			}
			else {
				output = line;
			}
			
			writer.println(output);
			line = reader.readLine();
		}

		reader.close();
		writer.flush();
		writer.close();
		writer = null;
	
	}
				
	/**
	 * Read errors are printed and reported as false, the same as when the user is absent.
	 */
	private boolean userExists(String filepath, String user) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filepath)));
			
			String line = reader.readLine();
			while (line != null) {
				StringTokenizer st = new StringTokenizer(line.trim(), ":");
				String username = st.hasMoreTokens() ? st.nextToken() : null;
				if (username != null && username.trim().equals(user)) {
					return true;
				}
	
				line = reader.readLine();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch(Exception ex) {}
		}
		return false;
	}
	
	/**
     * Delete a user account.  Failure to delete the user account will result
     * in an exception being thrown.
     *
     * @param username the name of the user to delete
     */
	public void deleteUser(String username) throws ServiceException {

        try {
            Process p = Runtime.getRuntime().exec(new String[] { "/usr/sbin/userdel", username });
            // This blocks until userdel exits; any nonzero status is reported with its numeric
            // value.
            int status = p.waitFor();
            if (status != 0) {
                throw(new ServiceException(2,
                			LocalizedStringResolver.resolve("com.installshield.wizard.platform.solaris.i18n.SolarisResources", "security.deleteUserError", new String[] { Integer.toString(status) })));
            }
        }
        catch( IOException e ) { throw new ServiceException(e); }
        catch( InterruptedException e ) { throw new ServiceException(e); }
    }

    public int getSystemCompatibility() {
		return SystemCompatability.getScore();
	}
    
    /**
     * Determines whether the current process is executing in the context of an administrator.
     * @return True if the current user is an administrator; false otherwise.
     */
    public boolean isCurrentUserAdmin() throws ServiceException {
    	// Only the user name "root" counts as an administrator; the numeric user id is not
    	// checked.
    	if( System.getProperty( "user.name" ).equals( "root" ) ) {
            return true;
		} else {
			return false;
		}
    }
    
	public void createGroup( GroupSpecification groupSpec ) throws ServiceException {
		try {
			Process p = Runtime.getRuntime().exec( new String[] { "/usr/sbin/groupadd", groupSpec.getGroupName() } );
			int status =  p.waitFor();
			switch(status) {
				case ( 0 ) :	break;
				// Exit status 9 is accepted as success alongside 0; any other status raises an
				// error that includes the code.
				case ( 9 ) :	break;
				default :   	throw(new ServiceException(2,
		            			LocalizedStringResolver.resolve("com.installshield.wizard.platform.solaris.i18n.SolarisResources", "security.createGroupError", new String[] { Integer.toString(status) })));
			}
		}
		catch( IOException e ) { throw new ServiceException(e); }
		catch( InterruptedException e ) { throw new ServiceException(e); }
	}
	
	public void deleteGroup( String groupid ) throws ServiceException
	{
		try {
		    Process p = Runtime.getRuntime().exec( new String[] { "/usr/sbin/groupdel", groupid } );
		    int status =  p.waitFor();
			switch(status) {
				case ( 0 ) :	break;
				// Exit status 6 is accepted as success alongside 0.
				case ( 6 ) :	break;
				default :   	throw(new ServiceException(2,
		        			LocalizedStringResolver.resolve("com.installshield.wizard.platform.solaris.i18n.SolarisResources", "security.deleteGroupError", new String[] { Integer.toString(status) })));
		    }
		 } 
		 catch( IOException e ) { throw new ServiceException(e); }
		 catch( InterruptedException e ) { throw new ServiceException(e); }
	}
}

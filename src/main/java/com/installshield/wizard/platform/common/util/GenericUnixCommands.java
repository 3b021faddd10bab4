package com.installshield.wizard.platform.common.util;

import com.installshield.util.CommandResult;
import com.installshield.util.CommandUtils;
import com.installshield.util.FileUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.GroupSpecification;
import com.installshield.wizard.service.security.UserSpecification;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GenericUnixCommands {

	/**
	 * The Bourne shell, which is used on UNIX platforms, is called sh. 
	 */
	private final static String BOURNE_SHELL_CMD = "sh";

	/**
	 * Since we use the Bourne shell to run all commands, we use the "-c" flag 
	 * to specify that we want to read commands from a string. 
	 */
	private final static String READ_FROM_STRING = "-c";
	
/**
 * Creates a symbolic file link of file/path called 'targetName' with a 
 * file/path of the name 'linkName' pointing to it.
 * 
 * @param targetName name of the existing file/path for which a link is created 
 * @param linkName name of file/path pointing to the target file/path
 * @param force this flag determines if this symbolic link can be created if 
 * a file exists with the same name 
 * @throws ServiceException
 */
public static void createSymbolicLink(String targetName, 
						String linkName, boolean force) 
						throws ServiceException 	
{  		
	// The quoted names are joined unchecked, so an empty or null name still reaches ln as the word
	// '' or 'null'.
	String cmdStr = null;

	targetName = quoteArgument(targetName); 
	
	linkName = quoteArgument(linkName); 	

	// With -f, ln replaces whatever already exists at linkName; without it, an existing file makes
	// ln exit non-zero and this throws.
	if (force)
		cmdStr = "ln -s -f " +targetName+ " " +linkName;
	else
		cmdStr = "ln -s " +targetName+ " " +linkName;	

	GenericUnixCommands.executeBourneShellCommand(cmdStr);
}

/**
 * Removes a symbolic file link of file/path called 'linkName'
 * @param linkName name of file/path to be deleted 
 * @throws ServiceException
 */
public static void	removeSymbolicLink(String linkName) 
						throws ServiceException 	
{
	linkName = quoteArgument(linkName);
	
	String cmdStr = "rm " +linkName; 
	GenericUnixCommands.executeBourneShellCommand(cmdStr);
}

/**
 * Returns a String containing all the current file system mount points
 * @return mount points in the host file system
 * @throws ServiceException
 */
public static String getMountPoints() throws ServiceException {
	return executeBourneShellCommand("mount");
}
 
/**
 * Deletes a system group 
 * @param groupName the name of the group to be deleted
 * @throws ServiceException
 */
public static void	deleteGroup(String groupName) throws ServiceException {
	if (groupName == null)
		return;
		
	String cmdStr = "/usr/sbin/groupdel " +quoteArgument(groupName);
	GenericUnixCommands.executeBourneShellCommand(cmdStr);
}

/**
 * Creates a user group. UNIX implementation supports creation of new
 * user groups and adding new users to them.
 * 
 * @param groupSpec holds information about the group to be created
 * @throws ServiceException
 */
public static void	createGroup(GroupSpecification groupSpec) 
						throws ServiceException 
{
	if (groupSpec == null)
		return;

	// The group is created before any user is added; if a later usermod fails, the group and
	// earlier memberships stay in place.
	String cmdStr = "/usr/sbin/groupadd " 
								+quoteArgument(groupSpec.getGroupName());
	executeBourneShellCommand(cmdStr);

	UserSpecification[] users = groupSpec.getUsers();
	// A null user list leaves a new group with no members.
	if (users == null)
		return;
	
	for (int i=0; i < users.length; i++) {
		/* -a adds the group and keeps the user's other groups */
		cmdStr = "/usr/sbin/usermod -a -G " +quoteArgument(groupSpec.getGroupName())+ 
							" " +quoteArgument(users[i].getUserName());
		executeBourneShellCommand(cmdStr);
	}
}

/**
 * Creates a system user
 * @param userSpec holds information about the user to be created
 * @throws ServiceException
 */
public static void	createUser(UserSpecification userSpec) 
						throws ServiceException 
{
	if (userSpec == null)
		return;

	StringBuffer commandBuf = new StringBuffer();
	commandBuf.append("/usr/sbin/useradd ");
	
	/* build command arguments based on which information 
	   is provided in the user specification
		 add comment field if full user name is provided */
	if (userSpec.getUserFullName() != null)
		commandBuf.append("-c " +quoteArgument(userSpec.getUserFullName())+ " ");
		
	// The user name is appended last because useradd takes the login as its final operand after
	// all options.
	if (userSpec.getHomeDirectory() != null)
		/* add home directory args including make home flag (-m) */ 
		commandBuf.append("-d " +quoteArgument(userSpec.getHomeDirectory())+ " -m ");
	
	/* specify the date when account is disabled  */	
	if (userSpec.getAccountExpirationDate() > 0L) {
		commandBuf.append("-e ");
		// Two-digit year, formatted in the default time zone; only positive millisecond values add
		// -e.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
		/* expire on this date (-e)  */	
		commandBuf.append(sdf.format(new Date(userSpec.getAccountExpirationDate())));
		commandBuf.append(" ");
	}
	
	GroupSpecification[] groups = userSpec.getGroups();
	/* assign user to these groups */
	if (groups != null && groups.length > 0) {
		/* use multiple groups option (-G) */
		commandBuf.append("-G ");
		// Names are joined with commas and quoted once as a whole, so "staff" and "dev" become
		// 'staff,dev'.
		StringBuffer groupList = new StringBuffer();
		for (int i=0; i < groups.length; i++) {
			if (i>0)
				groupList.append(",");
  		groupList.append(groups[i].getGroupName());
		}
		commandBuf.append(quoteArgument(groupList.toString()));
		commandBuf.append(" ");
	}
		
	String primaryGroup = userSpec.getPrimaryGroup();
	if (primaryGroup != null) {
		/* user's login group (-g) */
		commandBuf.append("-g " +quoteArgument(primaryGroup));
		commandBuf.append(" ");
	}
		
	commandBuf.append(quoteArgument(userSpec.getUserName()));
	executeBourneShellCommand(commandBuf.toString());		
}

/**
 * Deletes a user
 * @param userName the name of the user to be deleted
 * @throws ServiceException
 */
public static void	deleteUser(String userName) throws ServiceException {

	String cmdStr = "/usr/sbin/userdel" + " -r "+quoteArgument(userName);
	executeBourneShellCommand(cmdStr);
}

/**
 * Returns the full path of the specified executable, provided the executable
 * can be found in the system paths variable
 * @param exeName the name of the executable file
 * @return the full path to the executable
 * @throws ServiceException
 */
public static String
locateExecutable(String exeName) 
  throws ServiceException 
{
	// which exits non-zero when nothing is found, and executeBourneShellCommand then throws, so no
	// empty path is returned.
	String ret = GenericUnixCommands.executeBourneShellCommand("/usr/bin/which " + quoteArgument(exeName));

	// Everything before the last line feed is kept, so "/usr/bin/sh\n" becomes "/usr/bin/sh".
	if ( ret.indexOf (FileUtils.systemLF) != -1 )
	{
		return ret.substring(0, ret.lastIndexOf(FileUtils.systemLF));
	}
	else
	{
		return ret;
	}
}

//private utilities

private static String executeBourneShellCommand(String commandStr) 
						throws ServiceException 
{				
	// Runs as: sh -c "<commandStr>", so the whole string is parsed by the shell and each argument
	// must already be quoted.
	String[] commandArray = new String[2];
	commandArray[0] = READ_FROM_STRING;
	commandArray[1] = commandStr;

	CommandResult result = null;
	try {
		result = CommandUtils.executeCommand(BOURNE_SHELL_CMD, commandArray);
	} catch (Exception e) {
		// Failure to start the shell is wrapped; a command that ran but failed is reported below
		// with its stderr.
		throw new ServiceException(e);
	}	
	
	/* Check for a 0 exit code, this does represent success on UNIX */ 
	if (result.getExitCode() != 0)	
		throw new ServiceException(315, 
			result.getStderr());
			
	return result.getStdout();
} 

/**
 * This is a utility method determines whether the given str 
 * contains a space character
 * @param str the string to be tested
 * @return true if input parameter str contains a space character else false
 */
private static boolean containsSpaceChar(String str) {
	return (str.indexOf(' ') != -1); 	
}

/**
 * Wraps the given argument in single quotes so that the Bourne shell
 * passes it on as one literal word.
 * @param arg the argument to be quoted
 * @return the quoted argument
 */
private static String quoteArgument(String arg) {
	// A null argument becomes the literal word 'null'.
	String str = String.valueOf(arg);
	StringBuffer sb = new StringBuffer("'");
	for (int i = 0; i < str.length(); i++) {
		char c = str.charAt(i);
		// A quote ends the quoted run, adds an escaped quote and reopens it: O'Neil becomes
		// 'O'\''Neil'.
		if (c == '\'')
			sb.append("'\\''");
		else
			sb.append(c);
	}
	sb.append('\'');
	return sb.toString();
}

/**
 * formatFileName escapes all spaces in a file/path.
 */
public static String formatFileName(String filePath) {
	// Only spaces are escaped: "/opt/my app" becomes "/opt/my\ app"; a null path throws
	// NullPointerException.
	StringBuffer sb = new StringBuffer();

	for ( int i = 0 ; i < filePath.length(); i ++ )
	{
		if (filePath.charAt(i) == ' ' )
		{
			sb.append('\\');
		}

		sb.append(filePath.charAt(i));
	}

	return sb.toString();
}
}

package com.installshield.wizard.platform.hpux.service.system;

import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.LockedFilesHandler;
import com.installshield.wizard.platform.common.environment.BourneShellManager;
import com.installshield.wizard.platform.common.environment.CShellManager;
import com.installshield.wizard.platform.common.environment.EnvironmentVariableManager;
import com.installshield.wizard.platform.common.environment.EnvironmentVariableManagerGroup;
import com.installshield.wizard.platform.hpux.HpuxUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl;
import com.installshield.wizard.service.system.SystemUtilServiceImplementor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Service implementer for the HP-UX platform.
 */
public class HpuxSystemUtilServiceImpl extends PureJavaSystemUtilServiceImpl
    implements
        SystemUtilServiceImplementor,
        LockedFilesHandler {

    //
    // HP-UX specific environment var scripts
    //
    private static final String systemCshScript  = "/etc/csh.login";
    private static final String userCshScript    = ".login";
    private static final String systemBourneScript = "/etc/profile";
    private static final String userBourneScript = ".profile";
    private static EnvironmentVariableManagerGroup userEnvVarGroup;
    private static EnvironmentVariableManagerGroup systemEnvVarGroup;
    // flag to track whether environment variables have been
    // automatically cleaned up
    private static boolean envVarsCleanedUp = false;

    // per-process
    private ProcessEnvironmentVariableManager currentProcessEnvVarManager;

    /**
     * Debug output appears only when the is.debug system property is set to any value.
     */
    private void say(String msg) {
        if (System.getProperty("is.debug") != null) {
            System.out.println("HpuxSystemUtilServiceImpl: "+msg);
        }
    }

    /**
     * Returns information about system compatibility.
     *
     * @return score, number that indicates system compatibility
     */
    public int getSystemCompatibility() {
        return HpuxUtils.getCompatibilityScore();
    }

    /**
     * Called when service is initialized.
     */
    public void initialized() {
        say("initializing ... ");
        // register this object to handle locked files
        super.initialized();
        // This is registered after the superclass is initialized, so this object receives
        // locked-file handling from then on.
        FileUtils.setLockedFilesHandler(this);

        // tell HpuxUtils to load the native library
        HpuxUtils.loadLibrary(this.getServices());
    }

    public void deleteFilesAfterExit() {
        say("deleteFilesAfterExit()");
        String rmlf = HpuxUtils.getLockedFileRemover();
        // Without the remover nothing is handed off, and the pending file and directory lists stay
        // as they are.
        if (!new File(rmlf).exists()) {
            if(System.getProperty("is.debug") != null) {
                say("Cleanup script does not exist: " +rmlf);
            }
            return;
        }
        // The remover is taken out of the exit-delete set here, and its path is written into the
        // list below. Its removal is left to the remover itself rather than to normal exit
        // handling.
        FileUtils.clearTempFile(rmlf);
        removeFileToDeleteOnExit(rmlf);
        // This returns "" if the directory list could not be written. The -R option is then left
        // off the command below.
        String recurseFileName = writeDirsToDelete();
        FileUtils.clearTempFile(recurseFileName);
        removeFileToDeleteOnExit(recurseFileName);

        Enumeration e = filesToDeleteOnExit();
        // The remover is run when files or directories are queued.
        if (e.hasMoreElements() || new File(recurseFileName).length() > 0) {
            FileOutputStream out = null;
            PrintWriter writer = null;
            try {
                String tempname = FileUtils.createTempFile();
                out = new FileOutputStream(tempname);
                writer = new PrintWriter(out);
                while (e.hasMoreElements()) {
                    String filename = (String) e.nextElement();
                    writer.println(filename);
                    // Each entry is dropped from the exit-delete set as it is written, so only the
                    // external cleaner handles it and nothing tries to delete it twice.
                    removeFileToDeleteOnExit(filename);
                }
                // The remover, this list and the directory list are written after the user's
                // files, so they are removed last, once their contents have been used.
                writer.println(rmlf);
                writer.println(tempname);
                writer.println(recurseFileName);

                //NOTE: It's absolutely imperative that the last
                //entry in the list is the name of the
                //directory containing the locked files
                //executable. Otherwise, we won't be able to
                //locate the executable and we will fail
                //when calling the executable.
                String tempDir = null;
                try {
                    // If the parent cannot be found, no directory line is written and the list
                    // ends with the directory-list file instead.
                    tempDir = FileUtils.getParent(tempname);
                }
                catch (Exception ex) {
                    //gulp. ignore error.
                }
                if (tempDir != null) {
                    writer.println(new File(tempDir));
                }

                writer.flush();
                writer.close();
                // Clearing the reference stops the finally block from closing the writer a second
                // time.
                writer = null;

                // remove so cleanup exe doesn't keep it locked
                FileUtils.clearTempFile(tempname);

                // invoke lockfiles cleaner
                Vector args = new Vector(10);
                args.addElement(rmlf);
                args.addElement("-F");
                args.addElement(tempname);
                // The directory list is passed only when a file name was actually produced.
                if (recurseFileName != null && recurseFileName.length() > 0) {
                    args.addElement("-R");
                    args.addElement(recurseFileName);
                }
                if(System.getProperty("is.debug") != null) {
                    args.addElement("-d");
                }
                String[] cmdArray = new String[args.size()];
                say("running cmdArray:");
                for (int ii = 0; ii < args.size(); ii++) {
                    cmdArray[ii] = (String) args.elementAt(ii);
                    say("  " +cmdArray[ii]);
                }
                // The process is started but not waited for, so it can keep running after this JVM
                // exits and the files are no longer held open.
                Runtime.getRuntime().exec(cmdArray);
            }
            catch (Exception ex) {
                //gulp. ignore errors (can't do too much
                //about it anyway at this point)
                ex.printStackTrace();
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }

    /**
     * Writes the directories to delete recursively to a new temp file, one per line, and returns
     * its name. It returns "" when the temp file could not be created or opened. A failure partway
     * through still returns the name of a partly written file.
     */
    private String writeDirsToDelete() {
        // write directories recursively delete on exit
        FileOutputStream out = null;
        PrintWriter writer = null;
        String tempdirs = "";

        try {
            Enumeration e = super.directoriesToRecursivelyDeleteOnExit();
            tempdirs = FileUtils.createTempFile();
            out = new FileOutputStream(tempdirs);
            writer = new PrintWriter(out);

            while (e.hasMoreElements()) {
                String filename = (String) e.nextElement();
                writer.println(filename);
                removeFileToDeleteOnExit(filename);
            }
        }
        catch (java.io.IOException e) {

            // don't halt other file deletion
            if(System.getProperty("is.debug") != null) {
                System.out.println("Unable to write file containing directories to recursively delete: " +e);
                e.printStackTrace();
            }
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        return tempdirs;
    }

    public String getEnvironmentVariable(String variableName)
        throws com.installshield.wizard.service.ServiceException {
        // This reads the current process environment only, not the shell startup scripts used for
        // the level-based reads.
        return HpuxEnvironment.getProcessEnvironmentVariable(variableName);
    }

    public String getRawEnvironmentVariable(String variableName, int level)
        throws com.installshield.wizard.service.ServiceException {

        verifyVariableName(variableName);

        // Level 1 gives the system group (root only), level 2 the user group, and any other level
        // gives null.
        EnvironmentVariableManagerGroup group = getEnvVarGroup(level);
        if (group != null) {
            return group.getVariable(variableName);
        }
        return null;
    }

    public void setEnvironmentVariable(String key, String value)
        throws com.installshield.wizard.service.ServiceException {
        // user level
        setEnvironmentVariable(key, value, 2);
    }

    public void setEnvironmentVariable(String variableName,
                                       String variableValue, int level)
        throws com.installshield.wizard.service.ServiceException {

        verifyVariableName(variableName);

        // This call also creates currentProcessEnvVarManager on first use, so it must run before
        // the process-level update at the end of the method.
        EnvironmentVariableManagerGroup group = getEnvVarGroup(level);
        if (group != null) {
            group.setVariable(variableName, variableValue);

            // mark the setting as changed so the user will be
            // prompted to logout and back in
            setLogoutRequired(true);
        }
        // set process level
        currentProcessEnvVarManager.setVariable(variableName, variableValue);
    }

    public void deleteEnvironmentVariable(String key)
        throws com.installshield.wizard.service.ServiceException {
        // user level
        deleteEnvironmentVariable(key, 2);
    }

    public void deleteEnvironmentVariable(String variableName, int level)
        throws com.installshield.wizard.service.ServiceException {

        verifyVariableName(variableName);

        EnvironmentVariableManagerGroup group = getEnvVarGroup(level);
        if (group != null) {
            group.deleteVariable(variableName);

            // mark the setting as changed so the user will be
            // prompted to logout and back in
            setLogoutRequired(true);
        }
        // set process level
        currentProcessEnvVarManager.deleteVariable(variableName);
    }

    /* (non-Javadoc)
     * @see com.installshield.wizard.service.system.SystemUtilService#appendEnvironmentVariable(java.lang.String, java.lang.String, java.lang.String, int)
     */
    public void appendEnvironmentVariable(String variableName, String variableValue, String delimiter, int level)
            throws ServiceException {
        verifyVariableName(variableName);

        EnvironmentVariableManagerGroup group = getEnvVarGroup(level);
        if (group != null) {
            group.appendVariable(variableName, variableValue, delimiter);

            // mark the setting as changed so the user will be
            // prompted to logout and back in
            setLogoutRequired(true);
        }
        // set process level
        currentProcessEnvVarManager.appendVariable(variableName, variableValue, delimiter);
    }

    /* (non-Javadoc)
     * @see com.installshield.wizard.service.system.SystemUtilService#unAppendEnvironmentVariable(java.lang.String, java.lang.String, java.lang.String, int)
     */
    public void unAppendEnvironmentVariable(String variableName, String variableValue, String delimiter, int level)
            throws ServiceException {
        verifyVariableName(variableName);

        EnvironmentVariableManagerGroup group = getEnvVarGroup(level);
        if (group != null) {
            group.unAppendVariable(variableName, variableValue, delimiter);

            // mark the setting as changed so the user will be
            // prompted to logout and back in
            setLogoutRequired(true);
        }
        // set process level
        currentProcessEnvVarManager.unAppendVariable(variableName, variableValue, delimiter);
    }

    /* (non-Javadoc)
     * @see com.installshield.wizard.service.system.SystemUtilService#prependEnvironmentVariable(java.lang.String, java.lang.String, java.lang.String, int)
     */
    public void prependEnvironmentVariable(String variableName, String variableValue, String delimiter, int level)
            throws ServiceException {
        verifyVariableName(variableName);

        EnvironmentVariableManagerGroup group = getEnvVarGroup(level);
        if (group != null) {
            group.prependVariable(variableName, variableValue, delimiter);

            // mark the setting as changed so the user will be
            // prompted to logout and back in
            setLogoutRequired(true);
        }
        // set process level
        currentProcessEnvVarManager.prependVariable(variableName, variableValue, delimiter);
    }

    /* (non-Javadoc)
     * @see com.installshield.wizard.service.system.SystemUtilService#unPrependEnvironmentVariable(java.lang.String, java.lang.String, java.lang.String, int)
     */
    public void unPrependEnvironmentVariable(String variableName, String variableValue, String delimiter, int level)
            throws ServiceException {
        verifyVariableName(variableName);

        EnvironmentVariableManagerGroup group = getEnvVarGroup(level);
        if (group != null) {
            group.unPrependVariable(variableName, variableValue, delimiter);

            // mark the setting as changed so the user will be
            // prompted to logout and back in
            setLogoutRequired(true);
        }
        // set process level
        currentProcessEnvVarManager.unPrependVariable(variableName, variableValue, delimiter);
    }

    private void verifyVariableName(String variableName)
        throws ServiceException {

        // Null and empty names are rejected with code 399 before any group or process state is
        // touched.
        if (variableName == null || variableName.length() == 0) {
            throw new ServiceException(
                399,
                LocalizedStringResolver.resolve(
                    "com.installshield.wizard.platform.hpux.i18n.HpuxResources",
                    "systemUtil.variableNameRequired"));
        }
    }

    public void cleanup()
        throws com.installshield.wizard.service.ServiceException {

        // The flag and groups are static, so scripts are persisted once per JVM even if several
        // instances call cleanup.
        if (!envVarsCleanedUp) {
            if (userEnvVarGroup != null) {
                userEnvVarGroup.makeUpdatePersistent();
            }
            if (systemEnvVarGroup != null) {
                systemEnvVarGroup.makeUpdatePersistent();
            }
            envVarsCleanedUp = true;
        }
    }

    private EnvironmentVariableManagerGroup getEnvVarGroup(int level)
        throws ServiceException {

        EnvironmentVariableManagerGroup group = null;

        EnvironmentVariableManager manager = null;

        // The process manager is created lazily here. The set, delete, append and prepend methods
        // rely on this having run first.
        if (currentProcessEnvVarManager == null) {
            currentProcessEnvVarManager = new ProcessEnvironmentVariableManager();
        }

        try {
            //
            // Get system-level set of manipulators if system-level
            // has been requested and the user is root
            //
            if (level == 1 &&
                System.getProperty("user.name").equals("root")) {

                // Groups are static and built once. Which script files take part is fixed at the
                // first call and never rechecked.
                if (systemEnvVarGroup == null) {
                    // create new group with all system-level manipulators
                    systemEnvVarGroup = new EnvironmentVariableManagerGroup();

                    // create/add system level bourne shell manipulator
                    if (checkScriptFile(systemBourneScript)) {
                        manager = new BourneShellManager(
                            systemBourneScript);
                        // Each manager is initialized before it is added to its group.
                        // Initialization failure raises IOException, which becomes a
                        // ServiceException.
                        manager.initialize(); // NOTE - required to do
                                              // this right after
                                              // instantiating
                        systemEnvVarGroup.add(manager);
                    }

                    // create/add system level C shell manipulator
                    if (checkScriptFile(systemCshScript)) {
                        manager = new CShellManager(
                            systemCshScript);
                        manager.initialize(); // NOTE - required to do
                                              // this right after
                                              // instantiating
                        systemEnvVarGroup.add(manager);
                    }
                }
                // return system level group
                group = systemEnvVarGroup;
            }
            //
            // Get user-level set of manipulators if user-level has been
            // requested
            //
            else if (level == 2) {

                if (userEnvVarGroup == null) {
                    // create new group with all user-level manipulators
                    userEnvVarGroup = new EnvironmentVariableManagerGroup();

                    // create/add user level bourne shell manipulator
                    String scriptFile = FileUtils.createFileName(
                        System.getProperty("user.home"),
                        userBourneScript);
                    // A missing startup file is skipped, so that shell gets no manager and is
                    // never created here.
                    if (checkScriptFile(scriptFile)) {
                        manager = new BourneShellManager(scriptFile);
                        manager.initialize(); // NOTE - required to do
                                              // this right after
                                              // instantiating
                        userEnvVarGroup.add(manager);
                    }

                    // create/add user level C shell manipulator
                    scriptFile =
                        FileUtils.createFileName(
                            System.getProperty("user.home"), userCshScript);
                    if (checkScriptFile(scriptFile)) {
                        manager = new CShellManager(scriptFile);
                        manager.initialize(); // NOTE - required to do
                                              // this right after
                                              // instantiating
                        userEnvVarGroup.add(manager);
                    }
                }
                // return user level group
                group = userEnvVarGroup;
            }
            return group;
        }
        catch (IOException ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns false when the file does not exist. Throws code 399 when it exists but cannot be
     * written, and true otherwise. A SecurityException from the checks is wrapped as a
     * ServiceException.
     */
    private boolean checkScriptFile(String scriptFile)
        throws ServiceException {

        boolean result = false;

        File checkFile = new File(scriptFile);
        if (checkFile.exists()) {
            try {
                if (!checkFile.canWrite()) {
                    throw new ServiceException(
                        399,
                        LocalizedStringResolver.resolve(
                            "com.installshield.wizard.platform.hpux.i18n.HpuxResources",
                            "systemUtil.cannotWriteScript", new String[] {
                                scriptFile }));
                }
                result = true;
            }
            catch (SecurityException e) {
                throw new ServiceException(e);
            }
        }
        return result;
    }
}

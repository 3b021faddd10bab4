/*
 * Declares what installer code can ask of the system service: setting, reading and deleting
 * environment variables, with overloads that take a level, and variants that append, prepend or
 * take back a value around a delimiter. It also covers startup commands that can be added, removed
 * and listed, and reboot-required, logout-required and reboot-on-exit flags, each with a getter
 * and a setter. Further methods cover files and directories queued for deletion on exit, OS
 * properties and service level, and running a process. Every method declares ServiceException, so
 * each caller must handle a failing implementation.
 */
package com.installshield.wizard.service.system;

import com.installshield.util.process.ExecuteProcessSupport;
import com.installshield.wizard.service.ServiceException;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The system service: environment variables, startup commands, reboot and logout flags, files to
 * delete when the installer exits, and running processes.
 */
public interface SystemUtilService {

  /** The name the service is registered and looked up under. */
  public static final String NAME = "systemUtilService";

  public void setEnvironmentVariable(String variableName, String variableValue)
    throws ServiceException;

  /**
   * Same as the two-argument form but with a level argument; the meaning of each level value is
   * left to the implementation.
   */
  public void setEnvironmentVariable(String variableName, String variableValue, int level)
    throws ServiceException;

  public String getEnvironmentVariable(String variableName) throws ServiceException;

  public String getRawEnvironmentVariable(String variableName, int level)
    throws ServiceException;

  public void deleteEnvironmentVariable(String variableName) throws ServiceException;

  public void deleteEnvironmentVariable(String variableName, int level) throws ServiceException;

  public void appendEnvironmentVariable(String variableName, String variableValue,
    String delimiter, int level) throws ServiceException;

  public void prependEnvironmentVariable(String variableName, String variableValue,
    String delimiter, int level) throws ServiceException;

  public void unAppendEnvironmentVariable(String variableName, String variableValue,
    String delimiter, int level) throws ServiceException;

  public void unPrependEnvironmentVariable(String variableName, String variableValue,
    String delimiter, int level) throws ServiceException;

  public String getOSServiceLevel() throws ServiceException;

  public void addSystemStartupCommand(String command) throws ServiceException;

  public void removeSystemStartupCommand(String command) throws ServiceException;

  /**
   * Returns a raw Enumeration, so callers cast each element themselves.
   */
  public Enumeration systemStartupCommands() throws ServiceException;

  public boolean isRebootRequired() throws ServiceException;

  public void setRebootRequired(boolean rebootRequired) throws ServiceException;

  public boolean isLogoutRequired() throws ServiceException;

  public void setLogoutRequired(boolean logoutRequired) throws ServiceException;

  /**
   * A separate flag from isRebootRequired, with its own setter.
   */
  public boolean getRebootOnExit() throws ServiceException;

  public void setRebootOnExit(boolean rebootOnExit) throws ServiceException;

  public void deleteFileOnExit(String fileName) throws ServiceException;

  public void deleteDirectoryOnExit(String dirName, boolean recurse) throws ServiceException;

  public Properties getOSProperties() throws ServiceException;

  public void registerLockedFilesHandler() throws ServiceException;

  /**
   * The extendedProperties travel alongside the ExecuteProcessSupport, and their keys are not
   * defined here.
   */
  public void executeProcess(ExecuteProcessSupport execProcSupport,
    Properties extendedProperties) throws ServiceException;
}

package com.installshield.wizard.platform.win32;

import com.installshield.wizard.platform.win32.win32service.NTServiceStatus;
import com.installshield.wizard.service.ServiceException;

/**
 * Access to the Windows service control manager: whether a service is installed, its status,
 * and sending it a control code.
 */
public interface Win32Service {

    /**
     * Returns true if a service of that name is installed.
     */
    boolean serviceExists(String serviceName) throws ServiceException;

    /**
     * Returns the current status of the named service.
     */
    NTServiceStatus queryNTServiceStatus(String serviceName) throws ServiceException;

    /**
     * Sends a control code (1 = stop) to the named service and returns its status after.
     */
    NTServiceStatus controlNTService(String serviceName, int control) throws ServiceException;
}

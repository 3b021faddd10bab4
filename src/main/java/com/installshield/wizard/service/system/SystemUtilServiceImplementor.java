package com.installshield.wizard.service.system;

import com.installshield.wizard.service.ServiceImplementor;

/**
 * A platform implementation of the system service, created and selected by the wizard services.
 */
public interface SystemUtilServiceImplementor extends ServiceImplementor, SystemUtilService {
}

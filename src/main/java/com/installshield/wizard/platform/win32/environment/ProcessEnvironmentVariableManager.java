package com.installshield.wizard.platform.win32.environment;

/**
 * The environment variables of this process on Windows; the same as on HP-UX.
 */
public class ProcessEnvironmentVariableManager
    extends com.installshield.wizard.platform.hpux.service.system.ProcessEnvironmentVariableManager
{
}

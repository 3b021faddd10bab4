package com.installshield.wizard.service.file;

import com.installshield.wizard.service.ServiceImplementor;

/**
 * A platform implementation of the file service, created and selected by the wizard services.
 */
public interface FileServiceImplementor extends ServiceImplementor, FileService
{
}

package com.installshield.wizard.service.security;

import com.installshield.wizard.service.AbstractServiceImplementor;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

/**
 * Security service done in pure Java, used where no platform service fits and as the base of the
 * platform services: it answers the write check through java.io; accounts and the admin check give
 * ServiceException 305.
 */
public class PureJavaSecurityServiceImpl extends AbstractServiceImplementor implements SecurityServiceImplementor
{
    public int getSystemCompatibility()
    {
        return 1;
    }

    public boolean canCurrentUserWrite(String fileName) throws ServiceException
    {
        // Answers through java.io, so a path that does not exist yet reads as not writable rather
        // than throwing.
        return new File(fileName).canWrite();
    }

    public boolean isCurrentUserAdmin() throws ServiceException
    {
        // Throws instead of returning false, so a caller cannot read "unable to tell" as "not an
        // admin".
        throw new ServiceException(305);
    }

    /**
     * Every account operation fails with the same code 305 as the admin check.
     */
    public void createUser(UserSpecification user) throws ServiceException
    {
        throw new ServiceException(305);
    }

    public void deleteUser(String userName) throws ServiceException
    {
        throw new ServiceException(305);
    }

    public void createGroup(GroupSpecification group) throws ServiceException
    {
        throw new ServiceException(305);
    }

    public void deleteGroup(String groupName) throws ServiceException
    {
        throw new ServiceException(305);
    }
}

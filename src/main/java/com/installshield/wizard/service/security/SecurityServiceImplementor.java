package com.installshield.wizard.service.security;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.ServiceImplementor;

/**
 * A platform implementation of the security service: user and group accounts and access checks.
 */
public interface SecurityServiceImplementor extends ServiceImplementor
{
    /** The name the service is registered and looked up under. */
    public static final String NAME = "securityService";

    /**
     * True when the current user may write the named file; the pure Java version asks java.io.
     */
    public boolean canCurrentUserWrite(String fileName) throws ServiceException;

    /**
     * May throw when the platform cannot tell, as the pure Java version does with code 305.
     */
    public boolean isCurrentUserAdmin() throws ServiceException;

    public void createUser(UserSpecification user) throws ServiceException;

    public void deleteUser(String userName) throws ServiceException;

    public void createGroup(GroupSpecification group) throws ServiceException;

    public void deleteGroup(String groupName) throws ServiceException;
}

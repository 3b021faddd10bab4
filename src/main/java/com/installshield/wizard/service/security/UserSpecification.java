/*
 * Holds the settings of one account to create as plain get/set pairs with no checks, and a
 * security service implementation receives it in createUser. The setters keep the array references
 * they are given, so the caller's later changes to those arrays show through.
 */
package com.installshield.wizard.service.security;

/**
 * Bean describing a user account to create: name, password, full name, home directory, expiration
 * date (milliseconds since 1970, 0 for none), primary group and further groups.
 */
public class UserSpecification
{
    private String userName;
    private String password;
    private String userFullName;
    private String homeDirectory;
    /**
     * GenericUnixCommandsTest expects this value to reach the shadow file as a count of days since
     * 1970, taken in the system time zone.
     */
    private long accountExpirationDate;
    /**
     * Only a group name, whereas groups holds full specifications, whose own users arrays may be
     * left null.
     */
    private String primaryGroup;
    private GroupSpecification[] groups;

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getUserFullName()
    {
        return userFullName;
    }

    public void setUserFullName(String userFullName)
    {
        this.userFullName = userFullName;
    }

    public String getHomeDirectory()
    {
        return homeDirectory;
    }

    public void setHomeDirectory(String homeDirectory)
    {
        this.homeDirectory = homeDirectory;
    }

    public long getAccountExpirationDate()
    {
        return accountExpirationDate;
    }

    public void setAccountExpirationDate(long accountExpirationDate)
    {
        this.accountExpirationDate = accountExpirationDate;
    }

    public String getPrimaryGroup()
    {
        return primaryGroup;
    }

    public void setPrimaryGroup(String primaryGroup)
    {
        this.primaryGroup = primaryGroup;
    }

    public GroupSpecification[] getGroups()
    {
        return groups;
    }

    public void setGroups(GroupSpecification[] groups)
    {
        this.groups = groups;
    }
}

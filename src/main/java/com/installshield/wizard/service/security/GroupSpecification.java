package com.installshield.wizard.service.security;

/**
 * Bean describing a user group to create: its name and the users to add to it.
 */
public class GroupSpecification
{
    private String groupName;
    /**
     * Users to add as members when the group is created; null is passed for a group without
     * members.
     */
    private UserSpecification[] users;

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public UserSpecification[] getUsers()
    {
        return users;
    }

    public void setUsers(UserSpecification[] users)
    {
        this.users = users;
    }
}

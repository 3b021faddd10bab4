package com.installshield.wizard.service;

/**
 * Identifies one asynchronous operation; every key is distinct.
 */
public class OperationKey
{
    private static long lastId = 0;

    private long id;

    public OperationKey()
    {
        // The class lock keeps two keys made at once from sharing an id.
        synchronized (OperationKey.class)
        {
            id = ++lastId;
        }
    }

    /**
     * Also the operation thread's name.
     */
    public String toString()
    {
        return "operation " + id;
    }
}

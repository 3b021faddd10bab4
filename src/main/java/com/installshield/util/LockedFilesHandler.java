package com.installshield.util;

/**
 * Receives, at VM exit, the temporary files that could not be deleted so that it can remove
 * them once the VM has gone.
 */
public interface LockedFilesHandler
{
    /**
     * @param files the files still present; an empty array if there are none
     */
    public void deleteLockedFiles(String[] files);
}

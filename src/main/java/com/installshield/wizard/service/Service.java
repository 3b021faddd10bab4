package com.installshield.wizard.service;

import com.installshield.util.Progress;

/**
 * Client side of a service: the control of the asynchronous operations its implementor runs.
 */
public interface Service
{
    /**
     * Each call addresses one operation by the key it was started under.
     */
    public Progress getOperationProgress(OperationKey key) throws ServiceException;

    public void suspendOperation(OperationKey key) throws ServiceException;

    public boolean isOperationSuspended(OperationKey key) throws ServiceException;

    public void cancelOperation(OperationKey key) throws ServiceException;

    public boolean isOperationCanceled(OperationKey key) throws ServiceException;

    public void resumeOperation(OperationKey key) throws ServiceException;

    public boolean isOperationEnded(OperationKey key) throws ServiceException;
}

package com.installshield.wizard.service;

/**
 * Told when an asynchronous operation is suspended, resumed, canceled or has ended.
 */
public interface OperationStateListener
{
    /**
     * Called on the thread that changed the state, with no lock of the operation held.
     */
    public void operationStateChanged(AsynchronousOperation operation);
}

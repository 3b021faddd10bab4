package com.installshield.wizard.service;

import com.installshield.util.Progress;

import java.util.Hashtable;

/**
 * Keeps the asynchronous operations of an implementor by key: starts each in its own thread and
 * answers the queries and controls for a key. An unknown key gives an OperationException.
 */
public class GenericOperationManager
{
    /**
     * Both tables are keyed by the operation's key. This class never removes an operation, but
     * removes a thread once its operation has ended.
     */
    private Hashtable operations = new Hashtable();
    private Hashtable threads = new Hashtable();

    public void startOperation(AsynchronousOperation operation)
    {
        Thread thread = new Thread(operation, operation.getKey().toString());
        // A daemon thread does not keep the VM alive while an operation is still running.
        thread.setDaemon(true);
        // Both tables are filled before the thread starts, so a query right after startOperation
        // finds the key.
        operations.put(operation.getKey(), operation);
        threads.put(operation.getKey(), thread);
        thread.start();
    }

    /**
     * Drops the thread of an operation that has ended; the operation itself stays queryable.
     */
    public void operationStateChanged(AsynchronousOperation operation)
    {
        if (operation.isEnded())
        {
            // After this, cancelOperation finds no thread and interrupts nothing.
            threads.remove(operation.getKey());
        }
    }

    public AsynchronousOperation getOperation(OperationKey key) throws OperationException
    {
        AsynchronousOperation operation = (AsynchronousOperation) operations.get(key);
        if (operation == null)
        {
            throw new OperationException("unknown operation: " + key);
        }
        return operation;
    }

    public Progress getOperationProgress(OperationKey key) throws OperationException
    {
        return getOperation(key).getProgress();
    }

    public void suspendOperation(OperationKey key) throws OperationException
    {
        getOperation(key).suspend();
    }

    public boolean isOperationSuspended(OperationKey key) throws OperationException
    {
        return getOperation(key).isSuspended();
    }

    public void resumeOperation(OperationKey key) throws OperationException
    {
        getOperation(key).resume();
    }

    /**
     * Cancels the operation and interrupts its thread, so that a wait or sleep in it ends.
     */
    public void cancelOperation(OperationKey key) throws OperationException
    {
        // cancel comes first, so the canceled flag is already set when the interrupted thread
        // wakes.
        getOperation(key).cancel();
        Thread thread = (Thread) threads.get(key);
        if (thread != null)
        {
            thread.interrupt();
        }
    }

    public boolean isOperationCanceled(OperationKey key) throws OperationException
    {
        return getOperation(key).isCanceled();
    }

    public boolean isOperationEnded(OperationKey key) throws OperationException
    {
        return getOperation(key).isEnded();
    }
}

package com.installshield.wizard.service;

import com.installshield.util.Progress;

/**
 * An operation that runs in its own thread. Subclasses implement <code>execute()</code>, report
 * their progress with <code>setProgress</code> and call <code>checkpoint()</code> between steps:
 * it waits while the operation is suspended and tells whether it was canceled. The listener is
 * told of each change of the suspended, canceled and ended states.
 */
public abstract class AsynchronousOperation implements Runnable
{
    /**
     * Made once per operation; GenericOperationManager files the operation and its thread under
     * this key.
     */
    private OperationKey key = new OperationKey();
    private OperationStateListener listener;
    private int percentComplete = 0;
    private String statusText = null;
    private boolean suspended = false;
    private boolean canceled = false;
    private boolean ended = false;

    protected AsynchronousOperation(OperationStateListener listener)
    {
        this.listener = listener;
    }

    /**
     * The work of the operation.
     */
    protected abstract void execute() throws Exception;

    public final void run()
    {
        try
        {
            execute();
        }
        catch (Exception e)
        {
            // The Exception is not rethrown. Its text becomes the status, and the last percentage
            // is kept.
            setProgress(percentComplete, e.toString());
        }
        finally
        {
            // ended is set under the lock, but the listener is called after the lock is released,
            // as in suspend, resume and cancel.
            synchronized (this)
            {
                // Set in finally, so isEnded() turns true even when execute() threw.
                ended = true;
            }
            stateChanged();
        }
    }

    public OperationKey getKey()
    {
        return key;
    }

    /**
     * Returns a copy of the current progress.
     */
    public synchronized Progress getProgress()
    {
        return new Progress(percentComplete, statusText);
    }

    protected synchronized void setProgress(int percentComplete, String statusText)
    {
        this.percentComplete = percentComplete;
        this.statusText = statusText;
    }

    /**
     * Waits while the operation is suspended and not canceled.
     *
     * @return false if the operation was canceled and should stop.
     */
    protected synchronized boolean checkpoint() throws InterruptedException
    {
        // A loop, not a single wait: after each wakeup both flags are checked again.
        while (suspended && !canceled)
        {
            wait();
        }
        return !canceled;
    }

    public void suspend()
    {
        synchronized (this)
        {
            suspended = true;
        }
        stateChanged();
    }

    public void resume()
    {
        synchronized (this)
        {
            suspended = false;
            // Wakes a thread waiting in checkpoint().
            notifyAll();
        }
        stateChanged();
    }

    public void cancel()
    {
        synchronized (this)
        {
            canceled = true;
            // Wakes a suspended checkpoint() so it returns false at once instead of waiting for
            // resume.
            notifyAll();
        }
        stateChanged();
    }

    public synchronized boolean isSuspended()
    {
        return suspended;
    }

    public synchronized boolean isCanceled()
    {
        return canceled;
    }

    public synchronized boolean isEnded()
    {
        return ended;
    }

    /**
     * Always called without this object's lock held.
     */
    private void stateChanged()
    {
        if (listener != null)
        {
            listener.operationStateChanged(this);
        }
    }
}

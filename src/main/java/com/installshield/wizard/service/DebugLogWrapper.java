package com.installshield.wizard.service;

import com.zerog.interfaces.util.DebugLog;

/**
 * Holds an optional debug log and passes events to it when one is set.
 */
public class DebugLogWrapper
{
    private DebugLog log = null;

    public void setDebugLog(DebugLog log)
    {
        this.log = log;
    }

    public DebugLog getDebugLog()
    {
        return log;
    }

    /**
     * Does nothing while no log is set, so callers need not check for null.
     */
    public void logEvent(Object origin, String event, Object msg)
    {
        if (log != null)
        {
            log.logEvent(origin, event, msg);
        }
    }
}

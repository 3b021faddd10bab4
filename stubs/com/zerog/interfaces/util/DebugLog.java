// Stand-in for the installer host's interface (the installer is not rebuilt here).
package com.zerog.interfaces.util;

/**
 * A debug log that the wizard services write their events to.
 */
public interface DebugLog
{
    public void logEvent(Object origin, String event, Object msg);
}

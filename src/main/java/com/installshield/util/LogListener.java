package com.installshield.util;

/**
 * Receives the events logged through the wizard services.
 */
public interface LogListener
{
    /**
     * Called once for each logged event, with its origin, event and message.
     */
    public void eventLogged(Object origin, String event, Object msg);
}

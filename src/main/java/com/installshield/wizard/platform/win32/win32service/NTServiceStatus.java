package com.installshield.wizard.platform.win32.win32service;

/**
 * The status of a Windows service as the service control manager reports it.
 */
public class NTServiceStatus {

    /**
     * State names in the service control manager's order: state 1 is STOPPED, 7 is PAUSED.
     */
    private static final String[] STATES = {
        "STOPPED", "START_PENDING", "STOP_PENDING", "RUNNING",
        "CONTINUE_PENDING", "PAUSE_PENDING", "PAUSED"
    };

    /**
     * Stored as given, unchecked, so stateToString may return UNKNOWN for it.
     */
    private int currentState;

    public NTServiceStatus(int currentState) {
        this.currentState = currentState;
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * Returns the name of a state (1 STOPPED .. 7 PAUSED), or "UNKNOWN" for any other value.
     */
    public static String stateToString(int state) {
        // Example: stateToString(4) gives STATES[3], RUNNING; 0, 8 and negative values give
        // UNKNOWN.
        return (state >= 1 && state <= STATES.length) ? STATES[state - 1] : "UNKNOWN";
    }
}

package com.installshield.util;

/**
 * The progress of an operation: percent complete and a status text.
 */
public class Progress
{
    private int percentComplete;
    private String statusText;

    /**
     * Stored as given; percentComplete is not range checked.
     */
    public Progress(int percentComplete, String statusText)
    {
        this.percentComplete = percentComplete;
        this.statusText = statusText;
    }

    public int getPercentComplete()
    {
        return percentComplete;
    }

    public String getStatusText()
    {
        return statusText;
    }
}

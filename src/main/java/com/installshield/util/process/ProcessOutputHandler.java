package com.installshield.util.process;

/**
 * Receives the output of a running process line by line. The lines of stdout and stderr are
 * read by two threads, so the handler may be called from both at once.
 */
public interface ProcessOutputHandler
{
    /**
     * @param line one line of output, without its line terminator
     * @param streamType 0 for stdout, 1 for stderr
     */
    public void processOutput(String line, int streamType);
}

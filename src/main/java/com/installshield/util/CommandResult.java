package com.installshield.util;

/**
 * The exit code and the output of a command run by {@link CommandUtils}.
 */
public class CommandResult
{
    /**
     * Set only by the constructor; a result never changes afterwards.
     */
    private int exitCode;
    private String stdout;
    private String stderr;

    public CommandResult(int exitCode, String stdout, String stderr)
    {
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public int getExitCode()
    {
        return exitCode;
    }

    public String getStdout()
    {
        return stdout;
    }

    public String getStderr()
    {
        return stderr;
    }
}

package com.installshield.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Runs a command and collects its exit code and output.
 */
public class CommandUtils
{
    /**
     * Runs <code>command</code> with <code>args</code>, waits for it and returns its exit code,
     * stdout and stderr. Both streams are read at the same time, so a full pipe cannot block it.
     */
    public static CommandResult executeCommand(String command, String[] args)
        throws IOException, InterruptedException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // No output handler is given, so the output is only collected.
        int exitCode = ProcessExec.run(command, args, out, err, null);
        // The bytes are decoded with the platform default charset.
        return new CommandResult(exitCode, out.toString(), err.toString());
    }
}

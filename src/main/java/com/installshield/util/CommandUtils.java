package com.installshield.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.installshield.util.process.ProcessOutputTask;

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
        String[] cmd = new String[args.length + 1];
        cmd[0] = command;
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process process = Runtime.getRuntime().exec(cmd);
        process.getOutputStream().close();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errThread = new Thread(new ProcessOutputTask(process.getErrorStream(), err, null, 1));
        errThread.start();
        new ProcessOutputTask(process.getInputStream(), out, null, 0).run();
        errThread.join();
        return new CommandResult(process.waitFor(), out.toString(), err.toString());
    }
}

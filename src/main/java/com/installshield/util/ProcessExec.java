package com.installshield.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import com.installshield.util.process.ProcessOutputHandler;
import com.installshield.util.process.ProcessOutputTask;

/**
 * Runs a command and waits for it. Each output line goes to the output handler (if any), and
 * stdout / stderr are written to their destination files (if given), creating the missing
 * directories above them.
 */
public class ProcessExec
{
    private String command;
    private String[] args;
    private String stdOutDest;
    private String stdErrDest;
    private ProcessOutputHandler handler;
    /**
     * Stays -1 until a run completes.
     */
    private int exitCode = -1;
    private Vector createdDirectories = new Vector();

    /**
     * @param args the arguments, or null
     * @param stdOutDest file receiving stdout, or null
     * @param stdErrDest file receiving stderr (may be the stdout file), or null
     */
    public ProcessExec(String command, String[] args, String stdOutDest, String stdErrDest)
    {
        this.command = command;
        this.args = args;
        this.stdOutDest = stdOutDest;
        this.stdErrDest = stdErrDest;
    }

    public void setProcessOutputHandler(ProcessOutputHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Runs the command to its end.
     *
     * @throws ProcessExecException if a destination cannot be written, the command cannot be
     * started or the wait is interrupted
     */
    public void executeProcess() throws ProcessExecException
    {
        OutputStream out = null;
        OutputStream err = null;
        try
        {
            out = openDestination(stdOutDest);
            // When both destinations name one file they share one stream, so the two outputs do
            // not truncate each other.
            err = (stdErrDest != null && stdErrDest.equals(stdOutDest)) ? out : openDestination(stdErrDest);

            exitCode = run(command, args, out, err, handler);
        }
        catch (IOException e)
        {
            throw new ProcessExecException(e);
        }
        catch (InterruptedException e)
        {
            throw new ProcessExecException(e);
        }
        finally
        {
            // Closed even on failure. A shared stream is closed twice, which FileOutputStream
            // allows.
            close(out);
            close(err);
        }
    }

    /**
     * Starts <code>command</code> with <code>args</code> (may be null), closes its stdin, copies
     * its stdout to <code>out</code> and its stderr to <code>err</code> (either may be null) and
     * hands their lines to <code>handler</code> (may be null), both read at the same time, and
     * waits for it. The child is destroyed if the wait is interrupted.
     *
     * @return the exit code
     * @throws IOException if the command cannot be started or its output cannot be read or copied
     */
    static int run(String command, String[] args, OutputStream out, OutputStream err,
        ProcessOutputHandler handler) throws IOException, InterruptedException
    {
        Vector cmd = new Vector();
        cmd.addElement(command);
        // Null args run the command alone.
        for (int i = 0; args != null && i < args.length; i++)
        {
            cmd.addElement(args[i]);
        }
        Process process = new ProcessBuilder(cmd).start();
        // Closing stdin lets a child that reads it see end of input instead of waiting.
        process.getOutputStream().close();

        ProcessOutputTask outTask = new ProcessOutputTask(process.getInputStream(), out, handler, 0);
        ProcessOutputTask errTask = new ProcessOutputTask(process.getErrorStream(), err, handler, 1);
        Thread outThread = new Thread(outTask);
        Thread errThread = new Thread(errTask);
        // Both pipes are drained at once, so neither can fill up and stall the child.
        outThread.start();
        errThread.start();
        int exitCode;
        try
        {
            // Joined before waitFor so all output is copied before the exit code is returned.
            outThread.join();
            errThread.join();
            exitCode = process.waitFor();
        }
        catch (InterruptedException e)
        {
            // On interrupt the child is destroyed; the reader threads are not joined.
            process.destroy();
            throw e;
        }
        // Copy errors surface only after the child has exited. If both streams failed, the stdout
        // error is thrown.
        if (outTask.getError() != null)
        {
            throw outTask.getError();
        }
        if (errTask.getError() != null)
        {
            throw errTask.getError();
        }
        return exitCode;
    }

    public int getExitCode()
    {
        return exitCode;
    }

    /**
     * Returns the directories created for the destinations, outermost first.
     */
    public String[] getCreatedDirectories()
    {
        String[] ret = new String[createdDirectories.size()];
        createdDirectories.copyInto(ret);
        return ret;
    }

    private OutputStream openDestination(String dest) throws IOException
    {
        if (dest == null)
        {
            return null;
        }
        File parent = new File(dest).getAbsoluteFile().getParentFile();
        Vector missing = new Vector();
        // Climbs to the first existing ancestor, inserting at the front so the list runs outermost
        // first. For example, with /a existing, dest /a/b/c/out.txt gives [/a/b, /a/b/c].
        for (File dir = parent; dir != null && !dir.exists(); dir = dir.getParentFile())
        {
            missing.insertElementAt(dir, 0);
        }
        for (int i = 0; i < missing.size(); i++)
        {
            File dir = (File)missing.elementAt(i);
            // Made one level at a time so each one can be recorded; the levels made before a
            // failure stay recorded.
            if (!dir.mkdir())
            {
                throw new IOException("cannot create directory " + dir);
            }
            createdDirectories.addElement(dir.getPath());
        }
        // An existing file is truncated.
        return new FileOutputStream(dest);
    }

    private static void close(OutputStream stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (IOException e)
        {
            // the output was flushed before; nothing to recover
        }
    }
}

package com.installshield.util.process;

import java.io.PipedOutputStream;
import java.util.Vector;

/**
 * Describes a process to run through the system utility service (command, arguments, where its
 * stdout and stderr go, who receives its output lines) and records what happened to it.
 */
public class ExecuteProcessSupport
{
    private String command;
    private String[] arguments;
    private String stdOutDestination;
    private String stdErrDestination;
    private ProcessOutputHandler processOutputHandler;
    private boolean runNatively = false;
    /**
     * Created unconnected with each instance; a reader has to connect to a pipe before the process
     * writes to it.
     */
    private PipedOutputStream stdOutputStream = new PipedOutputStream();
    private PipedOutputStream stdErrorStream = new PipedOutputStream();

    /**
     * These flags only go from false to true; nothing here clears them.
     */
    private boolean processStarted = false;
    private boolean processFinished = false;
    private boolean processError = false;
    /**
     * Stays -1 until a return code is set.
     */
    private int processReturnCode = -1;
    private Vector createdFilesOrDirectories = new Vector();

    /**
     * @param stdOutDestination file that receives stdout, or null
     * @param stdErrDestination file that receives stderr, or null
     */
    public ExecuteProcessSupport(String command, String[] arguments, String stdOutDestination,
        String stdErrDestination)
    {
        this.command = command;
        this.arguments = arguments;
        this.stdOutDestination = stdOutDestination;
        this.stdErrDestination = stdErrDestination;
    }

    public String getCommand()
    {
        return command;
    }

    public String[] getArguments()
    {
        // Returns the caller's array itself, not a copy.
        return arguments;
    }

    public String getStdOutDestination()
    {
        return stdOutDestination;
    }

    public String getStdErrDestination()
    {
        return stdErrDestination;
    }

    public ProcessOutputHandler getProcessOutputHandler()
    {
        return processOutputHandler;
    }

    public void setProcessOutputHandler(ProcessOutputHandler processOutputHandler)
    {
        this.processOutputHandler = processOutputHandler;
    }

    public boolean isRunNatively()
    {
        return runNatively;
    }

    public void setRunNatively(boolean runNatively)
    {
        this.runNatively = runNatively;
    }

    /**
     * The stream a native run writes the process' stdout to (a pipe read by a ProcessOutputTask).
     */
    public PipedOutputStream getStdOutputStream()
    {
        return stdOutputStream;
    }

    /**
     * The stream a native run writes the process' stderr to (a pipe read by a ProcessOutputTask).
     */
    public PipedOutputStream getStdErrorStream()
    {
        return stdErrorStream;
    }

    public void setProcessStarted()
    {
        processStarted = true;
    }

    public boolean isProcessStarted()
    {
        return processStarted;
    }

    public void setProcessFinished()
    {
        processFinished = true;
    }

    public boolean isProcessFinished()
    {
        return processFinished;
    }

    public void setProcessError()
    {
        processError = true;
    }

    public boolean isProcessError()
    {
        return processError;
    }

    public void setProcessReturnCode(int processReturnCode)
    {
        this.processReturnCode = processReturnCode;
    }

    public int getProcessReturnCode()
    {
        return processReturnCode;
    }

    public void addCreatedFilesOrDirectories(String[] paths)
    {
        // Null adds nothing; order and duplicates are kept.
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            createdFilesOrDirectories.addElement(paths[i]);
        }
    }

    public String[] getCreatedFilesOrDirectories()
    {
        // Returns a copy, so changing the array does not change the record.
        String[] ret = new String[createdFilesOrDirectories.size()];
        createdFilesOrDirectories.copyInto(ret);
        return ret;
    }
}

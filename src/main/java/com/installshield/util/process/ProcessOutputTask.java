package com.installshield.util.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Reads one output stream of a process to its end, copies it to a destination (if any) and
 * hands each line to a {@link ProcessOutputHandler} (if any).
 */
public class ProcessOutputTask implements Runnable
{
    private InputStream in;
    private OutputStream copy;
    private ProcessOutputHandler handler;
    private int streamType;
    private IOException error;

    /**
     * Reads what is written to <code>processStream</code>; the task ends when that stream is
     * closed.
     */
    public ProcessOutputTask(PipedOutputStream processStream, ProcessOutputHandler handler, int streamType)
        throws IOException
    {
        // The pipe is connected here; copy stays null, so this task only hands lines to the
        // handler.
        this.in = new PipedInputStream(processStream);
        this.handler = handler;
        this.streamType = streamType;
    }

    /**
     * Reads <code>in</code> and writes what it reads to <code>copy</code> (may be null).
     */
    public ProcessOutputTask(InputStream in, OutputStream copy, ProcessOutputHandler handler, int streamType)
    {
        this.in = in;
        this.copy = copy;
        this.handler = handler;
        this.streamType = streamType;
    }

    public void run()
    {
        // Bytes are gathered across reads, so a line split between two 4096-byte reads is joined
        // before it is passed on.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try
        {
            int n;
            while ((n = in.read(buf)) != -1)
            {
                if (copy != null)
                {
                    copy.write(buf, 0, n);
                }
                // With a null handler the bytes are only copied; line stays empty, so passLine is
                // never reached with a null handler.
                for (int i = 0; handler != null && i < n; i++)
                {
                    // Lines end at '\n' only; a trailing '\r' is dropped in passLine, so "a\r\nb"
                    // yields "a" and then "b".
                    if (buf[i] == '\n')
                    {
                        passLine(line);
                    }
                    else
                    {
                        line.write(buf[i]);
                    }
                }
            }
            // A last line with no terminator is still passed on, but an empty last line is not.
            if (line.size() > 0)
            {
                passLine(line);
            }
            if (copy != null)
            {
                copy.flush();
            }
        }
        catch (IOException e)
        {
            // The error is kept for getError; the stream is closed in the finally block either
            // way.
            error = e;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                // nothing more to read anyway
            }
        }
    }

    /**
     * Returns the error that stopped the reading, or null.
     */
    public IOException getError()
    {
        return error;
    }

    private void passLine(ByteArrayOutputStream line)
    {
        // The bytes are decoded with the platform's default charset.
        String text = line.toString();
        if (text.endsWith("\r"))
        {
            text = text.substring(0, text.length() - 1);
        }
        // The buffer is emptied before the handler runs, so the next line starts empty.
        line.reset();
        handler.processOutput(text, streamType);
    }
}

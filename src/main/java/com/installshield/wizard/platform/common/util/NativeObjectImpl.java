/*
 * Drives an external executable as a line-based request/reply server over its stdin and stdout.
 * Construction starts the process and checks a handshake of two stdout lines; each call then
 * writes one line holding the method name and double-quoted arguments and reads one reply line. A
 * reply of ERROR, or end of stream, restarts the process and repeats the call once. The process,
 * its streams and the reused command buffer are shared by all calls, so the invoking and
 * destroying methods are synchronized.
 */
package com.installshield.wizard.platform.common.util;

import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;

public class NativeObjectImpl implements NativeObject {

    private String exeName;
    private Process process;

    private PrintWriter out;

    /**
     * Holds the command lines whose retry is in progress; only the presence of a key matters, not
     * its value.
     */
    private Hashtable retryHashtable = new Hashtable();

    private BufferedReader stdoutStream;
    private BufferedReader stderrStream;

    private static final String ERROR = "ERROR";

    /**
     * The first stdout line of the started executable must equal this string, and the second must
     * appear in supportedVersions, or init kills it.
     */
    private static final String magicNumber = "829498192872947";

    private static final String[] supportedVersions = { "1" };

    public NativeObjectImpl(String exeFileName) throws IOException, ServiceException {
	exeName = exeFileName;
	init();
    }

    /**
     * Reused command buffer; invokeMethod replaces it with its filtered copy on each call.
     */
    StringBuffer buffer = new StringBuffer();

    public void init() throws IOException, ServiceException {

	process = Runtime.getRuntime().exec(exeName);
	out = new PrintWriter(process.getOutputStream());
	stdoutStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
	stderrStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	// drain stderr, so that a script writing to it does not block
	final BufferedReader err = stderrStream;
	// Daemon thread, so a child that never closes stderr does not keep the JVM alive.
	Thread drain = new Thread() {
	    public void run() {
		try { while (err.readLine() != null); err.close(); } catch (IOException e) {}
	    }
	};
	drain.setDaemon(true);
	drain.start();

	String magicNumber = stdoutStream.readLine();
	if (! NativeObjectImpl.magicNumber.equals(magicNumber)) {
	    process.destroy();
	    throw new ServiceException(1);
	}
	
	String version = stdoutStream.readLine();
	boolean versionIsSupported = false;
	for ( int i=0; i<supportedVersions.length; i++ ) {
	    if ( supportedVersions[i].equals(version) ) {
		versionIsSupported = true;
		break;
	    }
	}
	if ( ! versionIsSupported ) {
	    process.destroy();
	    throw new ServiceException(1);
	}
    }

    public synchronized Object invokeMethod(String methodName, Class[] parameterTypes, Object[] parameterValues)
							throws ServiceException {

	return invokeMethod( methodName, parameterTypes, parameterValues, 0 );
    }

    public synchronized Object invokeMethod(String methodName, Class[] parameterTypes, Object[] parameterValues, int timeout) 
							throws ServiceException {
	if (process == null) {
	    throw new IllegalStateException("native executable is destroyed");
	}
	if (parameterTypes.length != parameterValues.length) {
	    throw new ServiceException(2,
					"parameterTypes and parameterValues must have the same number of elements");
	}
	// Only a String[] is accepted, so a declared Object[] holding strings is still rejected.
	if (! (parameterValues instanceof String[]))  {

	    // for now assume the parameters are String[]

	    throw new ServiceException(2,
					"parameterValues must be array of Strings");
	}

	return invokeMethod(methodName, (String[])parameterValues, timeout);
    }

    public synchronized String invokeMethod(String methodName, String[] parameterValues)
							throws ServiceException {
	return invokeMethod(methodName, parameterValues, 0);
    }

    public synchronized String invokeMethod(String methodName, String[] parameterValues, int timeout)
							throws ServiceException {
	if (process == null) {
	    throw new IllegalStateException("native executable is destroyed");
	}

	try {
	    buffer.delete(0,buffer.length());
	    buffer.append(methodName).append(' ');
	    for (int i=0; i<parameterValues.length; i++) {
		// a quote or backquote in the value is escaped like '$' below, so it stays literal
		buffer.append('"').append(parameterValues[i].replaceAll("([\"`])", "\\\\\\\\$1")).append('"').append(' ');
	    }
	    buffer.append('\n');

	    // Each dollar sign anywhere in the line, method name included, gets the same two-backslash
	    // prefix.
	    StringBuffer filteredBuffer = new StringBuffer();
	    for (int i=0; i<buffer.length(); i++) {
		if (buffer.charAt(i) == '$') {
		    filteredBuffer.append("\\\\").append('$');
		} else {
		    filteredBuffer.append(buffer.charAt(i));
		}
	    }
	    buffer = filteredBuffer;

	    if (System.getProperty("is.debug") != null) {
		System.out.println("invoking the function " + methodName + " with parameters " + buffer.toString());
	    }

	    String bufferStr = buffer.toString();

	    out.write(bufferStr);
	    out.flush();

	    // wait at most timeout milliseconds (0: no limit); a stalled script is stopped and started again
	    long end = System.currentTimeMillis() + timeout;
	    // Polls every 10 ms; with a timeout of 0 the loop is skipped and readLine below blocks
	    // until a reply or end of stream.
	    while (timeout > 0 && ! stdoutStream.ready() && System.currentTimeMillis() < end)
		Thread.sleep(10);
	    // On timeout the process is replaced before throwing, so the next call talks to a freshly
	    // started executable.
	    if (timeout > 0 && ! stdoutStream.ready()) {
		process.destroy();
		finalize();
		init();
		throw new ServiceException(2, "no reply to " + methodName + " within " + timeout + " ms");
	    }

	    String so = stdoutStream.readLine();

	    if (so != null && so.equals(ERROR) == false) {
		return so;
	    } else {
		// A second failure of the same line while its retry is still pending throws instead of
		// recursing again.
		if (retryHashtable.get(bufferStr) != null) {
		    throw new ServiceException(2);
		}
		retryHashtable.put(bufferStr, "dummy");

		// release resources
		finalize();
		// re-create the native process
		init();
		// try again for fresh invocation; a later failure of the same call is tried again too
		try {
		    return invokeMethod(methodName, parameterValues, timeout);
		} finally {
		    // Removing the key after the retry lets a later failure of the same line earn a fresh
		    // retry.
		    retryHashtable.remove(bufferStr);
		}
	    }
	} catch (ServiceException e) {
	    throw e;
	} catch (Exception e) {
	    throw new ServiceException(e);
	}
    }

    /**
     * Asks the executable to exit with a stop line and waits for it; if that fails the process is
     * killed, and the finally block still closes the streams and marks this object destroyed.
     */
    public synchronized void destroy() {
	if (process == null) return;
	try {
	    PrintWriter out = new PrintWriter(process.getOutputStream());
	    out.write("stop\n");
	    out.flush();
	    process.waitFor();
	} catch (Exception e) {
	    process.destroy();
	    return;
	} finally {
	    this.out.close();
	    try { stdoutStream.close(); } catch (IOException e) {}
	    process = null;
	}
    }

    protected void finalize() {
	destroy();
	process = null;
    }

    public boolean isAlive() {
	// false if destroy has been run; exitValue() throws an exception
	// while the program has not terminated, in which case return true
	Process process = this.process;
	if (process == null) return false;
	try {
	    // exitValue throws while the process is still running, which is taken as alive.
	    process.exitValue();
	    return false;
	} catch (Exception e) {
	    return true;
	}
    }

    /**
     * Demo: starts the executable named by the first argument, calls getFileOwner five times, then
     * setFileOwner, then stops it.
     */
    public static void main(String [] args) {
	try {
	    if (args[0] != null) {
		NativeObject no = new NativeObjectImpl(args[0]);
		String s = null;
		for ( int i=0;i<5;i++ ) {
		    s = no.invokeMethod("getFileOwner", new String[]{"/etc/passwd"});
		    System.out.println("got =" + s);
		}
		no.invokeMethod("setFileOwner", new String[]{"/home/sampleuser/logs/log.txt", "sampleuser"});
		no.destroy();
	    } else {
		System.err.println("shell script path is missing");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}

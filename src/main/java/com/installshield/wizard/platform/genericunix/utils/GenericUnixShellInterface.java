package com.installshield.wizard.platform.genericunix.utils;

import com.installshield.util.FileUtils;
import com.installshield.wizard.platform.common.util.NativeObject;
import com.installshield.wizard.platform.common.util.NativeObjectImpl;
import com.installshield.wizard.service.ServiceException;

import java.io.IOException;
import java.net.URL;

/**
 * This class manages a single instance of a NativeObject which is used
 * to communicate with a shell script which is used to implement most
 * of the necessary operating system commands.
 */
public class GenericUnixShellInterface {
    /**
     * A single shared script process for the whole VM; shutDown destroys it and clears this
     * field, so a later initialize starts a new one.
     */
    private static NativeObject nativeObject = null;

    /**
     * A local indication of whether or not this
     * file has been successfully initialized.
     */
    private static boolean initialized = false;

    // no public constructor
    private GenericUnixShellInterface() {}

    /**
     * Get the instance of the NativeObject which can be used
     * to interact with the platform via the shell script.
     */
    public static NativeObject getNativeObject(){
    	return nativeObject;
    }

    /**
     * Copies the shell script from the given location into a temp file,
     * makes it executable and creates the NativeObject which communicates
     * with it. Does nothing if the NativeObject already exists.
     * 
     * @return whether or not the GenericUnixShellInterface is
     * initialized
     * @throws IOException
     * @throws ServiceException
     */
    public static boolean initialize(URL scriptLocation) 
    		throws IOException, ServiceException {
		
 		// A repeat call keeps the first script and ignores the new location.
 		if (nativeObject == null) {
		    String script = FileUtils.createTempFile(scriptLocation);
		    /* Make script executable. */
		    Process p = Runtime.getRuntime().exec(new String[]{"sh","-c","chmod 744 "+script});
		    try{
			p.waitFor();
		    }catch(InterruptedException ex){}
		    nativeObject = new NativeObjectImpl(script);
		    GenericUnixUtils.debug("shell script is initialized at location ="+script);
		    initialized = true;
		}		

		// getting here means successful
 		return initialized;
    }

    public static void shutDown(){
    	GenericUnixUtils.debug("native object is shutting down");
        // Each service using the script shuts it down at cleanup: only the first call finds it.
        if (nativeObject != null) {
            nativeObject.destroy();
            nativeObject = null;
            initialized = false;
        }
    }
}

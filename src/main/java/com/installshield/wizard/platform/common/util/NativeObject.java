package com.installshield.wizard.platform.common.util;

import com.installshield.wizard.service.ServiceException;

/**
 * A helper program, started once, that answers named method calls with one
 * line of text each.
 */
public interface NativeObject {

    /**
     * Calls the method with these arguments and returns the helper's reply.
     */
    public String invokeMethod(String methodName, String[] parameterValues) throws ServiceException;

    /**
     * Stops the helper program.
     */
    public void destroy();
}

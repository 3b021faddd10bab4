package com.installshield.wizard.service;

/**
 * Helpers for describing service methods.
 */
public class ServiceUtils
{
    /**
     * Returns the signature of a method as <code>name(type, type)</code>.
     */
    public static String methodSignature(String methodName, Class[] argTypes)
    {
        StringBuffer sig = new StringBuffer(methodName);
        sig.append("(");
        // Example: methodSignature("copy", {String.class, int.class}) gives copy(java.lang.String,
        // int); no types gives copy().
        for (int i = 0; i < argTypes.length; i++)
        {
            if (i > 0)
            {
                sig.append(", ");
            }
            sig.append(argTypes[i].getName());
        }
        sig.append(")");
        return sig.toString();
    }
}

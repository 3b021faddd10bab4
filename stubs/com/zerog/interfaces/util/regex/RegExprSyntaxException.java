// Stand-in for the installer host's interface (the installer is not rebuilt here).
package com.zerog.interfaces.util.regex;

/**
 * Thrown when a regular expression cannot be compiled.
 */
public class RegExprSyntaxException extends Exception
{
    public RegExprSyntaxException(String message)
    {
        super(message);
    }
}

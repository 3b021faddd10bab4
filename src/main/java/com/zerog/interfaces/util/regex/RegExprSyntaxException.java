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

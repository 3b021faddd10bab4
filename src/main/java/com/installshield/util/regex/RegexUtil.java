package com.installshield.util.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.zerog.interfaces.util.regex.RegExprSyntaxException;

/**
 * Regular expression matching through java.util.regex.
 */
public class RegexUtil
{
    private static final RegexUtil instance = new RegexUtil();

    public static RegexUtil getInstance()
    {
        return instance;
    }

    /**
     * Returns true if the whole of <code>text</code> matches <code>regex</code>.
     *
     * @throws RegExprSyntaxException if the pattern is not valid
     */
    public boolean matches(String text, String regex) throws RegExprSyntaxException
    {
        try
        {
            // The pattern is compiled on every call. matches() needs the whole text to match, so
            // "ab" does not match "a".
            return Pattern.compile(regex).matcher(text).matches();
        }
        catch (PatternSyntaxException e)
        {
            // Only the message is carried over; the PatternSyntaxException is not chained.
            throw new RegExprSyntaxException(e.getMessage());
        }
    }
}

package com.installshield.util;

/**
 * Helpers for building URLs.
 */
public class URLUtils
{
    /**
     * Escapes the characters that would change the meaning of an <code>archive:</code> URL path
     * (<code>%</code>, <code>#</code>, <code>?</code> and space) as <code>%XX</code>.
     */
    public static String encodeArchiveURLPath(String path)
    {
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < path.length(); i++)
        {
            char c = path.charAt(i);
            // Only these four characters are escaped. '+' is left alone, so openEntry has to try
            // every '+' as the split point.
            if ("%#? ".indexOf(c) >= 0)
            {
                encoded.append('%');
                // For example a space (0x20) becomes "%20" and '#' becomes "%23".
                encoded.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
                encoded.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
            else
            {
                encoded.append(c);
            }
        }
        return encoded.toString();
    }
}

package com.installshield.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up a text in a resource bundle and fills in its arguments.
 */
public class LocalizedStringResolver
{
    public static String resolve(String bundle, String key)
    {
        return resolve(bundle, key, null);
    }

    /**
     * Returns the bundle's text for <code>key</code>, formatted by MessageFormat with
     * <code>args</code> when they are given. A missing bundle or key gives the key itself.
     */
    public static String resolve(String bundle, String key, String[] args)
    {
        String text;
        try
        {
            text = ResourceBundle.getBundle(bundle).getString(key);
        }
        catch (MissingResourceException e)
        {
            text = key;
        }
        return args != null ? MessageFormat.format(text, (Object[])args) : text;
    }
}

package com.installshield.util;

import java.text.MessageFormat;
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
     * <code>args</code> when they are given.
     */
    public static String resolve(String bundle, String key, String[] args)
    {
        // A missing bundle or key throws MissingResourceException.
        String text = ResourceBundle.getBundle(bundle).getString(key);
        // Without args the text is returned unformatted, so quotes and braces stay exactly as
        // written.
        return args != null ? MessageFormat.format(text, (Object[])args) : text;
    }
}

// Stand-in for the installer host's custom-code API (the installer is not rebuilt here).
package com.zerog.ia.api.pub;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * What the host hands to an action's install: the installer variables, the installer's
 * resources (files in the directory named by the system property host.resources) and the
 * services the host registered.
 */
public class InstallerProxy implements VariableAccess
{
    /** Variable values by name, the name without its enclosing '$'. */
    Hashtable variables = new Hashtable();

    /** Host services by the Class they are asked for under. */
    Hashtable services = new Hashtable();

    /**
     * Makes service the object that getService(type) returns.
     */
    public void register(Class type, Object service)
    {
        services.put(type, service);
    }

    public Object getService(Class type)
    {
        return services.get(type);
    }

    public void setVariable(String name, String value)
    {
        name = plainName(name);
        if (value == null)
        {
            variables.remove(name);
        }
        else
        {
            variables.put(name, value);
        }
    }

    /**
     * Replaces every $NAME$ in text by its value, left to right. Besides the variables set,
     * $/$ is the file separator and $prop.KEY$ the system property KEY; a name with no value
     * becomes the empty string. A lone '$' is kept as it is.
     */
    public String substitute(String text)
    {
        StringBuffer out = new StringBuffer();
        int i = 0;
        int open;
        while ((open = text.indexOf('$', i)) >= 0)
        {
            int close = text.indexOf('$', open + 1);
            if (close < 0)
            {
                break;
            }
            out.append(text, i, open);
            String name = text.substring(open + 1, close);
            String value = (String)variables.get(name);
            if (value == null && name.equals("/"))
            {
                value = File.separator;
            }
            else if (value == null && name.startsWith("prop."))
            {
                value = System.getProperty(name.substring(5));
            }
            out.append(value != null ? value : "");
            i = close + 1;
        }
        return out.append(text.substring(i)).toString();
    }

    /**
     * Returns the URL of the installer resource of that name, or null if there is none.
     */
    public URL getResource(String name)
    {
        String dir = System.getProperty("host.resources");
        File f = new File(dir != null ? dir : "", name);
        if (dir == null || !f.isFile())
        {
            return null;
        }
        try
        {
            return f.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    private static String plainName(String name)
    {
        if (name.length() > 1 && name.startsWith("$") && name.endsWith("$"))
        {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}

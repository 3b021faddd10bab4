// Stand-in for the installer host: runs one custom-code action from the command line.
package com.zerog.ia.api.pub;

import com.installshield.wizard.platform.win32.StandInServiceManager;
import com.installshield.wizard.platform.win32.Win32Service;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Plays the installer: <code>HostRunner action-class [install|uninstall] [NAME=VALUE ...]</code>.
 * The host's Java VM list is the system property host.jvms (paths joined by the path
 * separator), its Windows services host.services ("name=STATE,..."), its resources the
 * directory host.resources. Prints the status message, the exception thrown if any, then every
 * variable and each host service.
 */
public class HostRunner
{
    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.err.println("usage: HostRunner action-class [install|uninstall] [NAME=VALUE ...]");
            System.exit(2);
        }
        CustomCodeAction action =
            (CustomCodeAction)Class.forName(args[0]).getDeclaredConstructor().newInstance();
        int i = 1;
        boolean uninstall = false;
        if (args.length > 1 && (args[1].equals("install") || args[1].equals("uninstall")))
        {
            uninstall = args[1].equals("uninstall");
            i = 2;
        }
        InstallerProxy proxy = uninstall ? new UninstallerProxy() : new InstallerProxy();
        for (; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            proxy.setVariable(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Vector vms = new Vector();
        StringTokenizer st = new StringTokenizer(System.getProperty("host.jvms", ""), File.pathSeparator);
        while (st.hasMoreTokens())
        {
            vms.addElement(st.nextToken());
        }
        proxy.register(InstallerResources.class, new InstallerResources(vms));
        proxy.register(Win32Service.class,
                       new StandInServiceManager(System.getProperty("host.services", "")));

        System.out.println("status: "
            + (uninstall ? action.getUninstallStatusMessage() : action.getInstallStatusMessage()));
        int exit = 0;
        try
        {
            if (uninstall)
            {
                action.uninstall((UninstallerProxy)proxy);
            }
            else
            {
                action.install(proxy);
            }
        }
        catch (Exception e)
        {
            System.out.println("exception: " + e.getClass().getName() + ": " + e.getMessage());
            exit = 1;
        }
        for (Iterator it = new TreeMap(proxy.variables).entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry v = (Map.Entry)it.next();
            System.out.println("variable " + v.getKey() + "=" + v.getValue());
        }
        for (Enumeration e = proxy.services.keys(); e.hasMoreElements(); )
        {
            Class type = (Class)e.nextElement();
            System.out.println("service " + type.getSimpleName() + ": " + proxy.services.get(type));
        }
        System.exit(exit);
    }
}

/*
 * Narrows the installer's list of Java VMs to those whose rt.jar manifest names a Sun Microsystems
 * vendor and whose implementation version fits $JVM_VERSION_PATTERN$, then stores the survivors
 * with setJavaVMList. An empty or absent pattern leaves the list untouched. Each entry goes
 * through isUsable, which reads the manifest via getRtManifest and passes the version to matches.
 * matches uses getVersion to turn version strings into four numeric fields.
 */
package com.pelravex.iacustomcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.InstallerResources;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Looks at the list of all VMs in the system and removes any that do not
 * match a version pattern, then calls setJavaVMList() to set the new
 * filtered list.
 */
public class FilterJvm extends CustomCodeAction
{
    @Override
    public void install( InstallerProxy proxy ) throws InstallException
    {
        InstallerResources res = (InstallerResources) proxy.getService( InstallerResources.class );
        Vector<String> vms = res.getJavaVMList( true, true, false );
        Vector<String> saved = new  Vector<String>();
        String pattern = proxy.substitute( "$JVM_VERSION_PATTERN$" );
        if ( pattern != null && pattern.length() > 0 ) {
            for ( int i = 0; i < vms.size(); ++ i ) {
                if ( isUsable(vms.get(i), pattern ) )
                    saved.add( vms.get(i) );
            }
            res.setJavaVMList( saved );
        }
    }

    @Override
    public void uninstall( UninstallerProxy proxy ) throws InstallException
    {
    }

    @Override
    public String getInstallStatusMessage()
    {
        return "Filtering virtual machine list...";
    }

    @Override
    public String getUninstallStatusMessage()
    {
        return "";
    }

    private static boolean isUsable( String java, String pattern )
    {
        Manifest man = getRtManifest( java );
        if ( man != null ) {
            Attributes attrs = man.getMainAttributes();
            if ( attrs != null ) {
                String vendor = attrs.getValue( Attributes.Name.IMPLEMENTATION_VENDOR );
                String version = attrs.getValue( Attributes.Name.IMPLEMENTATION_VERSION );
                System.err.println( "Scanning " + java + " from " + vendor + ", version " + version );
                if ( version == null || vendor == null || vendor.indexOf( "Sun Microsystems" ) == -1 ) {
                    System.err.println( "Warning: Ignoring non Sun VM " + java );
                }
                else {
                    return matches( version, pattern );
                }
            }
            else
                System.err.println( "Warning: " + java + " rt.jar manifest doesn't have main attrs" );
        }
        return false;
    }

    private static boolean matches( String actualVersion, String pattern )
    {
        boolean match;
        // A trailing '+' means this version or later, and a trailing '*' means any version with
        // this prefix; any other pattern needs exact string equality. Fields are compared left to
        // right, the first differing one decides, and four equal fields leave match true.
        char patternEnd = pattern.charAt( pattern.length() - 1 );
        if ( patternEnd == '+' || patternEnd == '*' ) {
            int [] actual = getVersion( actualVersion );
            int [] p = getVersion( pattern.substring(0, pattern.length() - 1) );
            match = true;
            for ( int i = 0; i < actual.length; ++i ) {
                // For "1.6+", p is {1,6,-1,-1} and "1.6.0_20" gives {1,6,0,20}. The first
                // difference is at index 2, where 0 > -1, so it matches, while "1.5.0" fails at
                // index 1. For "1.6*" the same VM matches because p[2] is -1, an unspecified
                // field.
                if ( actual[i] != p[i] ) {
                    // This will get false, otherwise
                    match = patternEnd == '+' && actual[i] > p[i] ||
                            patternEnd == '*' && p[i] == -1;
                    break;
                }
            }
        }
        else
            match = actualVersion.equals( pattern );
        return match;
    }

    private static int [] getVersion( String v )
    {
        final int [] good = {-1,-1,-1,-1};
        // Fields are split on '.', '_' or '-', and reading stops at the first field that is not a
        // decimal integer. Unread slots stay -1, so "1.6" becomes {1,6,-1,-1}.
        Scanner s = new Scanner(v).useDelimiter( "(\\.)|(_)|(-)" );
        for ( int i = 0; i < good.length && s.hasNextInt(10); ++i )
            good[i] = s.nextInt(10);
        s.close();
        return good;
    }


    private static Manifest getRtManifest( String java )
    {
        /*
         * Vendor and version are read from the rt.jar manifest.
         */
        File f = new File( java );
        File bin = f.getParentFile();
        // The VM path is treated as an executable inside a bin directory, so two parent steps
        // reach the installation home. For example, /opt/jdk/bin/java leads to
        // /opt/jdk/jre/lib/rt.jar when a jre subdirectory exists, and to /opt/jdk/lib/rt.jar
        // otherwise.
        f = (bin != null) ? bin.getParentFile() : null;
        if ( f != null ) {
            // do we have a JRE?
            File t = new File( f, "jre" );
            if ( t.exists() )
                f = t;
            f = new File( f, "lib" );
            f = new File( f, "rt.jar" );
            if ( f.exists() ) {
                try {
                    JarFile rt = new JarFile(f);
                    try {
                        return rt.getManifest();
                    }
                    finally {
                        // The jar is closed whether or not reading the manifest throws, and an
                        // IOException from either step makes the method return null.
                        rt.close();
                    }
                }
                catch ( IOException ioe ) {
                    System.err.println("Warning: Ignoring " + java);
                    ioe.printStackTrace();
                }
            }
            else
                System.err.println("Warning: Ignoring " + java + " because it does not have rt.jar");
        }
        else
            System.err.println("Warning: Ignoring " + java + " because it is not in a standard JRE");
        return null;
    }
}

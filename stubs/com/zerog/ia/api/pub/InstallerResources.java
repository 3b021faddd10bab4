// Stand-in for the installer host's custom-code API (the installer is not rebuilt here).
package com.zerog.ia.api.pub;

import java.util.Vector;

/**
 * The host's list of Java VM executables that the installed program may run on.
 */
public class InstallerResources
{
    private Vector<String> vms;

    public InstallerResources(Vector<String> vms)
    {
        this.vms = new Vector<String>(vms);
    }

    /**
     * Returns a copy of the host's list. This host keeps a single list of VMs, so the three
     * selection flags of the installer's call narrow nothing.
     */
    public Vector<String> getJavaVMList(boolean installed, boolean bundled, boolean system)
    {
        return new Vector<String>(vms);
    }

    /**
     * Replaces the host's list.
     */
    public void setJavaVMList(Vector<String> vms)
    {
        this.vms = new Vector<String>(vms);
    }

    public String toString()
    {
        return vms.toString();
    }
}

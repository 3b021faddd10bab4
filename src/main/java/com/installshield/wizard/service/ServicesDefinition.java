package com.installshield.wizard.service;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The services of a wizard, read from the services definition file by <code>QJML.read</code>:
 * for each service name the implementor class names in the order listed, and the resource
 * locations.
 */
public class ServicesDefinition
{
    /**
     * Maps a service name to a Vector of class names. The order of adding is the order in which
     * LocalWizardServices tries them.
     */
    private Hashtable implementors = new Hashtable();
    private Vector resourceLocations = new Vector();

    /**
     * Adds an implementor class name to the end of the list for a service name.
     */
    public void addImplementor(String serviceName, String className)
    {
        Vector names = (Vector) implementors.get(serviceName);
        if (names == null)
        {
            names = new Vector();
            implementors.put(serviceName, names);
        }
        // Duplicates are kept, so a class listed twice is created twice.
        names.addElement(className);
    }

    /**
     * Returns the implementor class names listed for a service name, in order; empty if none.
     */
    public String[] getImplementors(String serviceName)
    {
        Vector names = (Vector) implementors.get(serviceName);
        // A new array each call: changing it leaves the list unchanged.
        String[] result = new String[names == null ? 0 : names.size()];
        if (names != null)
        {
            names.copyInto(result);
        }
        return result;
    }

    /**
     * Puts a resource location first (moving it if it is already listed).
     */
    public void prependResourceLocation(String location)
    {
        // Removing first keeps each location listed only once.
        resourceLocations.removeElement(location);
        resourceLocations.insertElementAt(location, 0);
    }

    /**
     * Adds a resource location at the end, unless it is already listed.
     */
    public void putResourceLocation(String location)
    {
        if (!resourceLocations.contains(location))
        {
            resourceLocations.addElement(location);
        }
    }

    public void removeResourceLocation(String location)
    {
        resourceLocations.removeElement(location);
    }
}

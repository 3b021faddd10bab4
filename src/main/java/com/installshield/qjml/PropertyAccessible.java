package com.installshield.qjml;

import java.util.Properties;

/**
 * An object whose settings are kept as properties.
 */
public interface PropertyAccessible
{
    /**
     * The properties holding this object's settings.
     */
    public Properties getProperties();
}

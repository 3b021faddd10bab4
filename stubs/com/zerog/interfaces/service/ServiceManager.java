// Stand-in for the installer host's interface (the installer is not rebuilt here).
package com.zerog.interfaces.service;

/**
 * The services loaded from a wizard home.
 */
public interface ServiceManager
{
}

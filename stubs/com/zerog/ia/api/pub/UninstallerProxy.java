// Stand-in for the installer host's custom-code API (the installer is not rebuilt here).
package com.zerog.ia.api.pub;

/**
 * What the host hands to an action's uninstall: the same variables, resources and services as
 * at install time.
 */
public class UninstallerProxy extends InstallerProxy
{
}

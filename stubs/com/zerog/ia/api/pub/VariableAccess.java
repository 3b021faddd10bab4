// Stand-in for the installer host's custom-code API (the installer is not rebuilt here).
package com.zerog.ia.api.pub;

/**
 * Write access to the host's installer variables.
 */
public interface VariableAccess
{
    /**
     * Sets a variable; the name may be written plain or as $NAME$. A null value unsets it.
     */
    void setVariable(String name, String value);
}

package com.installshield.wizard.platform.win32.environment;

import java.util.Locale;

/**
 * The environment variables of this process on Windows; the same as on HP-UX, but names are
 * case-insensitive, so changes are held under the upper-cased name.
 */
public class ProcessEnvironmentVariableManager
    extends com.installshield.wizard.platform.hpux.service.system.ProcessEnvironmentVariableManager
{
    protected String key(String variableName)
    {
        // Locale.ROOT keeps the key independent of the default locale; a Turkish locale would
        // upper-case "i" to "İ". The static map is shared with the HP-UX class through the
        // inherited constructor.
        return variableName.toUpperCase(Locale.ROOT);
    }
}

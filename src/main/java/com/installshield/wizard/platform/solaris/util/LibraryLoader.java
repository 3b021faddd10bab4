package com.installshield.wizard.platform.solaris.util;

import com.installshield.wizard.service.WizardServices;
import com.installshield.wizard.service.WizardServicesImpl;

import java.net.URL;

/**
 * Extracts the Solaris native support library from the service resources and loads it.
 */
public class LibraryLoader {
    /**
     * This gives the platform's form of the name, for example "libsolarisppk.so" on Solaris.
     */
    private static final String LIB_NAME = System.mapLibraryName("solarisppk");
    private static final String LIB_RESOURCE = "reslib/solarisppk/" + LIB_NAME;

    /**
     * Set only once the library has loaded, so a failed attempt is retried on the next call.
     */
    private static boolean libLoaded = false;

    /**
     * Loads the library once. A failure is logged through <code>services</code> and not thrown;
     * the native methods then fail when called.
     */
    public static synchronized void loadLibrary(WizardServices services) {
        // The method is synchronized, so two callers never load the library at the same time.
        if (libLoaded)
            return;
        try {
            // If services is not a WizardServicesImpl, the ClassCastException is caught and logged
            // like any other load failure.
            URL src = ((WizardServicesImpl)services).getServiceResource(LIB_RESOURCE);
            com.installshield.util.LibraryLoader.loadLibrary(src, LIB_NAME);
            // This is reached only after a successful load.
            libLoaded = true;
        }
        catch (Exception e) {
            services.logEvent(services, "err", e);
        }
    }
}

/*
 * Detects whether the JVM runs on HP-UX and which processor family it reports, and prepares the
 * native support the HP-UX services need. A static initializer fills the name, architecture and
 * version-pattern lists and picks a per-architecture resource subdirectory from os.arch. The
 * compatibility methods then test system properties against those lists. loadLibrary copies two
 * shared libraries and a removal script from the service resources into temporary files, makes
 * them executable and loads the libraries once per JVM, keeping the script path for
 * getLockedFileRemover.
 */
package com.installshield.wizard.platform.hpux;

import com.installshield.util.FileUtils;
import com.installshield.util.LibraryLoader;
import com.installshield.util.regex.RegexUtil;
import com.installshield.wizard.service.WizardServices;
import com.installshield.wizard.service.WizardServicesImpl;
import com.zerog.interfaces.util.regex.RegExprSyntaxException;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class HpuxUtils {
    private static final String PPK_SUB_DIR = "hpuxppk";
    private static final String PPK_CLASS_RES_DIR = "reslib/hpuxppk";

    private static final String NATIVE_LIB_NAME = "libhpuxppk.1";
    private static final String JUDY_LIB_NAME = "libJudy.1";
    private static final String LAUNCHER_NAME = "scriptlauncherstub.sh";
    private static final String RMLF_EXE = "rmlf.sh";

    private static final String PARISC_NATIVE_LIB = "parisc" + "/" +
						     NATIVE_LIB_NAME;
    private static final String PARISC_JUDY_LIB = "parisc" + "/" +
						   JUDY_LIB_NAME;
    private static final String IA64N_NATIVE_LIB = "ia64n" + "/" +
						    NATIVE_LIB_NAME;
    private static final String IA64N_JUDY_LIB = "ia64n" + "/" +
						  JUDY_LIB_NAME;
    private static final String IA64W_NATIVE_LIB = "ia64w" + "/" +
						    NATIVE_LIB_NAME;
    private static final String IA64W_JUDY_LIB = "ia64w" + "/" +
						  JUDY_LIB_NAME;
    private static final String JVM_VERIFY_CLASS_RESOURCE = "Verify.jar";

    /**
     * Cached result of getCompatibilityScore: -1 means not yet computed, after which it holds 5 or
     * 0 for the life of the JVM.
     */
    private static int score = -1;
    private static Vector osName = new Vector();
    private static Vector osArch = new Vector();
    /**
     * Regular expressions matched against os.version: one leading character, a dot, then the
     * release, so a value such as B.11.23 matches the 11 list, which also takes any 11.x or 12.x
     * release.
     */
    private static Vector osVers10 = new Vector();
    private static Vector osVers11 = new Vector();

    /**
     * Architecture subdirectory under the runtime resource directory: parisc, ia64n, ia64w or
     * empty. It stays null if the static pattern check throws before assigning it.
     */
    private static String archDir;

    /**
     * Path of the extracted removal script; null until loadLibrary has extracted it.
     */
    private static String rmlfDest = null;

    static {
	osName.addElement("HP-UX");

    osArch.addElement("PA-RISC");
    osArch.addElement("PA_RISC");
    osArch.addElement("IA64");

	osVers10.addElement("^.\\.10\\.20");
	osVers11.addElement("^.\\.11\\.22");
	osVers11.addElement("^.\\.11\\.23");
	osVers11.addElement("^.\\.1[1-2]\\..+");


    // Lowercasing with the English locale keeps case folding independent of the default locale, so
    // the lowercase patterns below see the same text everywhere.
    String arch = System.getProperty("os.arch").toLowerCase(java.util.Locale.ENGLISH);
    try {
        //  Legal architecture matches for PARISC are: PA-RISC | PA_RISC
        //  Legal architecture matches for ItaniumN are: ia64 | IA64

        if ( RegexUtil.getInstance().matches(arch, "pa.?risc.*") )
            archDir = "parisc";
        else if ( RegexUtil.getInstance().matches(arch, "ia.?64.*")  ){
            archDir = "ia64n";
                // Tested only after the broader ia.?64 match, so an ia64w value overrides the
                // ia64n default; a value matching neither family gets an empty directory.
                if ( RegexUtil.getInstance().matches(arch, "ia.?64w") ){
                        archDir = "ia64w";
                }
        }else
            archDir = "";
    }catch ( RegExprSyntaxException ex ){
        ex.printStackTrace();
    }
    }

    /**
     * Set only after both libraries load, so a failed attempt leaves it false and the next
     * loadLibrary call tries again.
     */
    private static boolean libLoaded = false;
    
    public static final String HPUX_1020_PARISC_ID = "HPUX_1020_PARISC_ID";
    public static final String HPUX_11x_PARISC_ID = "HPUX_11x_PARISC_ID";
    public static final String HPUX_11x_IA64_ID = "HPUX_11x_IA64_ID";

    /**
     * Output goes to stdout only when the is.debug system property is non-empty.
     */
    private static void say(String s) {
        String debug = System.getProperty("is.debug");
        if (debug != null && debug.length() > 0) {
            System.out.println("HpuxUtils: "+s);
        }
    }

    public static int getCompatibilityScore() {
        say("getCompatibilityScore()");

        if (score == -1) {
            // only check this the first time in
            if (isSystemCompatible(osVers10) ||
                isSystemCompatible(osVers11)) {
                // Passing either the 10.20 list or the 11 list counts as compatible; the two
                // version-specific methods below test one list each and do not cache.
                score = 5;
            } else {
                score = 0;
            }
        }

        say("  score = " + score);
        return score;
    }

    public static int getHpux10CompatibilityScore() {
        say("getHpux10CompatibilityScore()");

        int result = 0;

        if (isSystemCompatible(osVers10))   result = 5;

        say("  result = " + result);

        return result;
    }

    public static int getHpux11CompatibilityScore() {
        say("getHpux11CompatibilityScore()");

        int result = 0;

        if (isSystemCompatible(osVers11))   result = 5;

        say("  result = " + result);

        return result;
    }

    /**
     * Case-insensitive substring test: true as soon as like contains any entry, so an os.arch of
     * PA-RISC 2.0 matches the entry PA-RISC.
     */
    private static boolean containsStringLike(Vector vec, String like) {

        int ii = 0;
        boolean found = false;

        while (!found && (ii < vec.size())) {
            say("Comparing " + vec.elementAt(ii)
                    + " to " + like);
            if (like.toLowerCase().indexOf(((String)vec.elementAt(ii)).toLowerCase()) >= 0) {
                found = true;
                say("  match = true");
            } else {
                ii++;
                say("  match = false");
            }
        }

        return found;
    }

    private static boolean isSystemCompatible(Vector osVers) {

        boolean isCompatible = false;
        Enumeration e;
        String pat;
        String rev;
    
        // The version patterns are tried only when both name and architecture match, and the loop
        // stops at the first pattern matching os.version. A malformed pattern is logged and ends
        // the search with false, since any earlier match would already have ended the loop.
        if (containsStringLike(osName, System.getProperty("os.name")) &&
            containsStringLike(osArch, System.getProperty("os.arch"))) {
            e = osVers.elements();
            rev = System.getProperty("os.version");
            try {
            while (e.hasMoreElements() && !isCompatible) {
                pat = (String)e.nextElement();
                say("  nextElement: " + pat);
                if (RegexUtil.getInstance().matches(rev, pat)) {
                    isCompatible = true;
                    say("  match = true");
                }
            }
            }catch ( RegExprSyntaxException ex ){
                ex.printStackTrace();
                say("Got exception from regular expression : " + ex );
            }

        }

        return isCompatible;
    }

    public static String getPlatformLauncherBuildResource() {
	return PPK_SUB_DIR+File.separator+LAUNCHER_NAME;
    }

    public static String getVerifyClassBuildResource() {
	return PPK_SUB_DIR+File.separator+JVM_VERIFY_CLASS_RESOURCE;
    }

    public static String getPlatformLauncherResource() {
	return PPK_CLASS_RES_DIR+File.separator+LAUNCHER_NAME;
    }

    public static String getVerifyClassResource() {
	return PPK_CLASS_RES_DIR+File.separator+JVM_VERIFY_CLASS_RESOURCE;
    }

    /** Load all native libraries associated with HP-UX platform support */
    public static void loadLibrary(WizardServices services) {
	if (!libLoaded) {
	    try {
		// The libraries come from the architecture subdirectory, while the removal script sits at
		// the top of the resource directory for all architectures.
		String resourceDir = PPK_CLASS_RES_DIR+File.separator+archDir;
		String judyLib = resourceDir+File.separator+JUDY_LIB_NAME;
		String nativeLib = resourceDir+File.separator+NATIVE_LIB_NAME;
		String rmlfExe = PPK_CLASS_RES_DIR+File.separator+RMLF_EXE;

		say("loadLibrary() "+judyLib+" "+nativeLib+" "+rmlfExe);

		URL judySrc = ((WizardServicesImpl)services).getServiceResource(judyLib);
		URL nativeSrc = ((WizardServicesImpl)services).getServiceResource(nativeLib);
		URL rmlfSrc = ((WizardServicesImpl)services).getServiceResource(rmlfExe);

		String judyDest = FileUtils.createTempFile(judySrc, JUDY_LIB_NAME);
		String nativeDest = FileUtils.createTempFile(nativeSrc, NATIVE_LIB_NAME);
		// Assigned before chmod and loading, so the path is kept even when a later step fails.
		rmlfDest = FileUtils.createTempFile(rmlfSrc, RMLF_EXE);

		FileUtils.clearTempFile(rmlfDest);
		FileUtils.clearTempFile(new File(rmlfDest).getParent());


		// A single chmod grants read and execute to user, group and others and removes write on
		// all three extracted files.
		String cmd = "/usr/bin/chmod ugo+r-w+x "+
			     judyDest+" "+
			     nativeDest+" "+
			     rmlfDest;
		say("  cmd:  "+cmd);

		Process chmod = Runtime.getRuntime().exec(cmd);
		int status = chmod.waitFor();
		// A non-zero exit is only logged; loading still goes ahead.
		if (status != 0) {
		    services.logEvent(services, "err",
				      "Could not change permissions on "+judyDest+" and "+nativeDest+": "+status);
		}
		say("  status:  "+status);

		// Judy is loaded first, then the HP-UX support library, each from its extracted temporary
		// path.
		LibraryLoader.loadLibrary(judyDest);
		LibraryLoader.loadLibrary(nativeDest);

		libLoaded = true;

	    } catch (Exception e) {
		// Any failure in lookup, extraction, chmod or loading is logged rather than thrown, so
		// callers carry on without the native code.
		services.logEvent(services, "err", e);
	    }
	}
    }

    public static String getLockedFileRemover() {
	return rmlfDest;
    }
}

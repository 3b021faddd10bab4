/*
 * Checks that FilterJvm trims the host's Java VM list by the JVM_VERSION_PATTERN variable. It
 * builds fake VM homes whose rt.jar manifest carries a vendor and version, then runs the action
 * once per pattern. The expectations show that "+" keeps that version or later, "*" keeps versions
 * that start with the pattern, and a bare version keeps only an exact match.
 */
package com.pelravex.iacustomcode;

import static org.junit.jupiter.api.Assertions.*;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.InstallerResources;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterJvmTest
{
    @TempDir
    Path dir;

    /** Makes the VM home name (rt.jar under lib, or jre/lib if jre; none if no vendor) and returns its bin/java. */
    private String vm(String name, String vendor, String version, boolean jre) throws Exception
    {
        File home = dir.resolve(name).toFile();
        new File(home, "bin").mkdirs();
        File lib = new File(home, jre ? "jre/lib" : "lib");
        lib.mkdirs();
        if (vendor != null)
        {
            Manifest m = new Manifest();
            Attributes a = m.getMainAttributes();
            a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            a.put(Attributes.Name.IMPLEMENTATION_VENDOR, vendor);
            a.put(Attributes.Name.IMPLEMENTATION_VERSION, version);
            new JarOutputStream(new FileOutputStream(new File(lib, "rt.jar")), m).close();
        }
        return new File(home, "bin/java").getPath();
    }

    private static Vector<String> filter(Vector<String> vms, String pattern) throws Exception
    {
        // Each call uses a fresh proxy and resource list, so one result depends only on its own
        // pattern.
        InstallerProxy ip = new InstallerProxy();
        InstallerResources res = new InstallerResources(vms);
        ip.register(InstallerResources.class, res);
        ip.setVariable("JVM_VERSION_PATTERN", pattern);
        new FilterJvm().install(ip);
        return res.getJavaVMList(true, true, false);
    }

    @Test
    void patternRules() throws Exception
    {
        String sun = "Sun Microsystems Inc.";
        String v5 = vm("a", sun, "1.5.0", false), v6 = vm("b", sun, "1.6", false),
            v620 = vm("c", sun, "1.6.0_20", true), v7 = vm("d", sun, "1.7.0", false);
        // another vendor's VM and one without rt.jar are never kept
        Vector<String> all = new Vector<String>(List.of(v5, v6, vm("other", "Other Corp", "1.7.0", false), v620,
            vm("none", null, null, true), v7));
        // 1.5.0 falls below 1.6 and is dropped. 1.6, 1.6.0_20 and 1.7.0 are kept.
        assertEquals(List.of(v6, v620, v7), filter(all, "1.6+"));
        // 1.7.0 does not begin with 1.6, so only the two 1.6 VMs remain.
        assertEquals(List.of(v6, v620), filter(all, "1.6*"));
        assertEquals(List.of(v620), filter(all, "1.6.0_20"));
        // fewer fields than the pattern: 1.6 is not 1.6.0 or later
        assertEquals(List.of(v620, v7), filter(all, "1.6.0+"));
        // an unset or empty pattern leaves the list untouched
        assertEquals(all, filter(all, ""));
    }
}

package com.installshield.wizard.service;

import com.zerog.interfaces.util.DebugLog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

/** What many tests do: start an implementor, make a directory, set a system property, capture System.out. */
public class TestServices
{
    /** Initializes impl with local wizard services at home; their events go to log (may be null). */
    public static <T extends ServiceImplementor> T start(T impl, String home, DebugLog log)
    {
        // Gets empty properties and services with no definition.
        impl.initialize(new Properties(), WizardServicesFactory.createLocalWizardServices("t", home, null, log));
        return impl;
    }

    public static <T extends ServiceImplementor> T start(T impl, String home)
    {
        return start(impl, home, null);
    }

    /** Makes root/name and in it the entries: a directory if it ends in '/', else a file holding the entry's name. */
    public static File dir(Path root, String name, String... entries) throws Exception
    {
        Path d = Files.createDirectories(root.resolve(name));
        for (String entry : entries)
        {
            Path p = d.resolve(entry);
            boolean isDir = entry.endsWith("/");
            // A file's parent is created as well, so nested entries such as "s/g" work.
            Files.createDirectories(isDir ? p : p.getParent());
            if (!isDir)
                Files.writeString(p, entry);
        }
        return d.toFile();
    }

    /** Runs body with the system property key set to value (cleared if null), then puts the old value back. */
    public static <T> T withProperty(String key, String value, Callable<T> body) throws Exception
    {
        // old may be null, in which case restoring clears the property.
        String old = System.getProperty(key);
        set(key, value);
        try
        {
            return body.call();
        }
        finally
        {
            set(key, old);
        }
    }

    private static void set(String key, String value)
    {
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    /** Runs body with System.err dropped and returns what it printed to System.out. */
    public static String stdout(Callable<?> body) throws Exception
    {
        // Saved first so finally can put both streams back even if body throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try
        {
            body.call();
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        // Reached only when body returns normally; if it throws, the captured output is dropped.
        return captured.toString();
    }
}

package com.installshield.wizard.service;

import com.installshield.qjml.QJML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/**
 * The services.inf of a wizard home: a properties file giving the resource id (<code>resId</code>),
 * the services definition file (<code>services</code>; the file is <code>resId + services</code>
 * inside the home) and that file's digest (<code>servicesDigest</code>).
 * <p>
 * <code>java com.installshield.wizard.service.ServicesInf &lt;home directory&gt;</code> recomputes the
 * digest of the services definition file and writes it into the home's services.inf.
 */
public class ServicesInf
{
    private Properties properties = new Properties();

    /**
     * Reads services.inf from a stream. The byte array names the reader (the loader's class name);
     * the file is plain text, so it is not used to decode anything.
     */
    public ServicesInf(InputStream in, byte[] key) throws IOException
    {
        properties.load(in);
    }

    public String getResId()
    {
        return properties.getProperty("resId");
    }

    public String getServices()
    {
        return properties.getProperty("services");
    }

    public String getServicesDigest()
    {
        return properties.getProperty("servicesDigest");
    }

    public static void main(String[] args) throws Exception
    {
        // Exit code 2 for wrong usage.
        if (args.length != 1)
        {
            System.err.println("usage: java " + ServicesInf.class.getName() + " <wizard home directory>");
            System.exit(2);
        }
        String home = args[0];
        ServicesInf inf = ServiceManagerLoader.loadServicesInf(home);
        // Same location rule as the loader: resId + services inside the home.
        URL url = ServiceManagerLoader.getResource("/" + inf.getResId() + inf.getServices(), home);
        if (url == null)
        {
            throw new IOException("cannot find " + inf.getResId() + inf.getServices() + " in " + home);
        }
        String digest = QJML.createDigest(url, ServicesDefinition.class, ServicesDefinition.class.getName().getBytes());

        File file = new File(home, "services.inf");
        // ISO-8859-1 is the encoding Properties.load reads. It maps every byte to one char, so the
        // lines are written back byte for byte.
        List lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        boolean found = false;
        for (int i = 0; i < lines.size(); i++)
        {
            // Every line whose trimmed text starts with servicesDigest is replaced. Other lines
            // and their order stay as they were.
            if (((String) lines.get(i)).trim().startsWith("servicesDigest"))
            {
                lines.set(i, "servicesDigest=" + digest);
                found = true;
            }
        }
        if (!found)
        {
            // Appended at the end only when no such line exists.
            lines.add("servicesDigest=" + digest);
        }
        // Files.write ends each line with the platform line separator.
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
        System.out.println(file + ": servicesDigest=" + digest);
    }
}

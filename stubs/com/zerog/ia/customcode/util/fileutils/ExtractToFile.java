// Stand-in for the installer host's custom-code utility library (not rebuilt here).
package com.zerog.ia.customcode.util.fileutils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Copies a resource of the installer into a file.
 */
public class ExtractToFile
{
    /**
     * Writes the resource's bytes to destPath, replacing what was there.
     */
    public static void extractResource(URL resource, String destPath)
        throws java.io.IOException
    {
        if (resource == null)
        {
            throw new FileNotFoundException("no resource to extract to " + destPath);
        }
        InputStream in = resource.openStream();
        try
        {
            Files.copy(in, Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
        }
        finally
        {
            in.close();
        }
    }
}

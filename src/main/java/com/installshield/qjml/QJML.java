package com.installshield.qjml;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Reads bean definition files (the XML of the JDK's <code>java.beans.XMLDecoder</code>) and
 * computes their digests.
 */
public class QJML
{
    /**
     * Only appears in the error message of read.
     */
    private static String parserClass;

    /**
     * Records the name of the XML parser asked for; reading always uses the JDK's parser.
     */
    public static void setParserClass(String className)
    {
        parserClass = className;
    }

    /**
     * Reads the bean the file at <code>url</code> defines.
     *
     * @exception IOException if the file cannot be read or parsed
     */
    public static Object read(URL url, Class beanClass) throws IOException
    {
        // An array so the anonymous listener can set it; only the first reported error is kept.
        final Exception[] error = new Exception[1];
        Object bean = null;
        InputStream in = url.openStream();
        try
        {
            // The classes named in the XML are resolved with the class loader of beanClass.
            XMLDecoder decoder = new XMLDecoder(in, null, new ExceptionListener()
            {
                public void exceptionThrown(Exception e)
                {
                    if (error[0] == null)
                    {
                        error[0] = e;
                    }
                }
            }, beanClass.getClassLoader());
            bean = decoder.readObject();
            decoder.close();
        }
        catch (RuntimeException e)
        {
            // A runtime failure while parsing is reported the same way as a listener error.
            error[0] = e;
        }
        finally
        {
            in.close();
        }
        // Any recorded error fails the read, even if a bean was produced.
        if (error[0] != null)
        {
            throw new IOException("cannot read " + url + " (parser " + parserClass + "): " + error[0], error[0]);
        }
        return bean;
    }

    /**
     * Returns the hex SHA-256 digest over <code>key</code> followed by the bytes of the file
     * (<code>beanClass</code>, the type the file defines, is not part of it).
     */
    public static String createDigest(URL url, Class beanClass, byte[] key) throws IOException
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
        // The key goes in before the file, so the same file with another key gives another digest.
        md.update(key);
        InputStream in = url.openStream();
        try
        {
            // The whole file is read into memory.
            md.update(in.readAllBytes());
        }
        finally
        {
            in.close();
        }
        return HexFormat.of().formatHex(md.digest());
    }
}

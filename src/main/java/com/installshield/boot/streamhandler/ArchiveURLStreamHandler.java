package com.installshield.boot.streamhandler;

import com.installshield.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The handler of <code>archive:</code> URLs. The path of such a URL is <code>home+entry</code>
 * (made by <code>URLUtils.encodeArchiveURLPath</code>), where home is a directory or a zip/jar
 * archive and entry the path of a file in it. Archives stay open for later reads until
 * <code>closeArchive</code> or <code>closeAllArchives</code>. Registered for the JDK through
 * {@link Provider} (META-INF/services/java.net.spi.URLStreamHandlerProvider).
 */
public class ArchiveURLStreamHandler extends URLStreamHandler
{
    /** Open archives by absolute path. */
    private static Hashtable archives = new Hashtable();

    protected URLConnection openConnection(final URL url) throws IOException
    {
        return new URLConnection(url)
        {
            public void connect()
            {
                // Only marks the connection; no file is touched until a stream is asked for.
                connected = true;
            }

            public InputStream getInputStream() throws IOException
            {
                // Each call decodes the URL path and opens the entry again.
                return openEntry(decode(url.getFile()));
            }
        };
    }

    /**
     * Splits the path at the first '+' whose left side is an existing directory or file holding
     * the entry named on the right side, and opens that entry.
     */
    private static InputStream openEntry(String path) throws IOException
    {
        // Every '+' is tried from left to right because the home path may itself contain '+'. For
        // example "a+b/x.zip+lib/c.txt" first tries home "a", then home "a+b/x.zip" with entry
        // "lib/c.txt".
        for (int i = path.indexOf('+'); i >= 0; i = path.indexOf('+', i + 1))
        {
            File home = new File(path.substring(0, i));
            String entry = path.substring(i + 1);
            if (home.isDirectory())
            {
                File file = new File(home, entry);
                if (file.isFile())
                {
                    return new FileInputStream(file);
                }
            }
            else if (home.isFile())
            {
                // The archive stays open in the shared table; closing the returned entry stream
                // does not close it.
                ZipFile archive = getArchive(home);
                ZipEntry zipEntry = archive.getEntry(ZipUtils.cleanZipEntry(entry));
                if (zipEntry != null)
                {
                    return archive.getInputStream(zipEntry);
                }
            }
        }
        // No split matched; this also covers a path with no '+'.
        throw new FileNotFoundException(path);
    }

    private static synchronized ZipFile getArchive(File file) throws IOException
    {
        // Keyed by absolute path, so relative and absolute names of one file share one open
        // archive.
        ZipFile archive = (ZipFile) archives.get(file.getAbsolutePath());
        if (archive == null)
        {
            archive = new ZipFile(file);
            archives.put(file.getAbsolutePath(), archive);
        }
        return archive;
    }

    private static String decode(String path)
    {
        StringBuffer decoded = new StringBuffer();
        for (int i = 0; i < path.length(); i++)
        {
            char c = path.charAt(i);
            // A '%' with fewer than two characters after it is kept as is. "%20" becomes a space;
            // a non-hex pair makes parseInt throw.
            if (c == '%' && i + 2 < path.length())
            {
                // One char per %XX, which matches the escapes of encodeArchiveURLPath.
                c = (char) Integer.parseInt(path.substring(i + 1, i + 3), 16);
                i += 2;
            }
            decoded.append(c);
        }
        return decoded.toString();
    }

    /**
     * Closes the archive with this path if it is open.
     */
    public static synchronized void closeArchive(String archiveName) throws IOException
    {
        ZipFile archive = (ZipFile) archives.remove(new File(archiveName).getAbsolutePath());
        if (archive != null)
        {
            archive.close();
        }
    }

    /**
     * Closes every open archive.
     */
    public static synchronized void closeAllArchives()
    {
        // Walks a copy of the table because closeArchive removes entries from it.
        for (Enumeration e = ((Hashtable) archives.clone()).keys(); e.hasMoreElements();)
        {
            try
            {
                closeArchive((String) e.nextElement());
            }
            catch (IOException ioErr)
            {
                // the archive is dropped all the same
            }
        }
    }

    /**
     * Makes <code>new URL("archive", ...)</code> use this handler.
     */
    public static class Provider extends URLStreamHandlerProvider
    {
        public URLStreamHandler createURLStreamHandler(String protocol)
        {
            // Any other protocol gets null, so it is left to other handlers.
            return "archive".equals(protocol) ? new ArchiveURLStreamHandler() : null;
        }
    }
}

package com.installshield.wizard.platform.solaris.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The mounted file systems listed in a mount table file (such as /etc/mnttab): one entry a line,
 * its fields separated by white space: special device, mount point, file system type, options
 * (comma separated), then fields not used here. Blank lines and lines starting with '#' are
 * skipped.
 */
public class MountedFileSystemTable {
    private String filename = null;
    private Vector entries = new Vector();

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Reads the file named by setFilename, replacing the entries read before.
     */
    public void load() throws IOException {
        Vector read = new Vector();
        // The file is decoded with the platform's default charset.
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                // a line needs at least the special device and the mount point
                if (line.trim().startsWith("#") || st.countTokens() < 2)
                    continue;
                // There are always four fields: missing ones are "", extra ones are dropped. For
                // example, "/dev/dsk/c0t0d0s0 / ufs" has options "".
                String[] fields = new String[4];
                for (int i = 0; i < fields.length; i++)
                    fields[i] = st.hasMoreTokens() ? st.nextToken() : "";
                read.addElement(fields);
            }
        }
        finally {
            reader.close();
        }
        // entries is replaced only after the whole file is read, so an IOException keeps the
        // earlier entries.
        entries = read;
    }

    private String getField(int index, int field) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException past the last entry, which
        // callers scanning by index rely on.
        return ((String[])entries.elementAt(index))[field];
    }

    public String getMountPoint(int index) {
        return getField(index, 1);
    }

    /**
     * @return the mount points of all entries, in file order
     */
    public String[] getMountPoint() {
        // An empty table gives an empty array.
        String[] result = new String[entries.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = getMountPoint(i);
        return result;
    }

    public String getFstype(int index) {
        return getField(index, 2);
    }

    /**
     * @return the mount options of the entry, e.g. {"rw", "nosuid"}; empty if it has none
     */
    public String[] getOptions(int index) {
        // An empty options field gives zero tokens and so an empty array.
        StringTokenizer st = new StringTokenizer(getField(index, 3), ",");
        String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++)
            result[i] = st.nextToken();
        return result;
    }
}

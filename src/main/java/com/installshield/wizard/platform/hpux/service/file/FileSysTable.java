package com.installshield.wizard.platform.hpux.service.file;

import com.installshield.wizard.platform.solaris.util.MountedFileSystemTable;
import com.installshield.wizard.service.ServiceException;

import java.io.IOException;

/**
 * The mount table of HP-UX (/etc/mnttab: special device, mount point, file system type,
 * options, ... a line), read once when the table is made.
 */
public class FileSysTable
{
    /**
     * The Solaris parser is used because the HP-UX line layout is the same.
     */
    private MountedFileSystemTable table = new MountedFileSystemTable();

    /**
     * @exception ServiceException the file cannot be read
     */
    public FileSysTable(String tabFileName) throws ServiceException
    {
        table.setFilename(tabFileName);
        try {
            // The file is read only here, so mounts made later are not seen by this table.
            table.load();
        }
        catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    public String[] getMountPts()
    {
        return table.getMountPoint();
    }

    /**
     * Returns the entry of a mount point; when several entries share it, the last one, which is
     * the mount in effect.
     *
     * @exception ServiceException (314) the mount point is not in the table
     */
    public FileSysTabEnt getEntry(String mountPoint) throws ServiceException
    {
        String[] mountPts = getMountPts();
        // Scanning from the end makes the last matching line win.
        for (int i = mountPts.length - 1; i >= 0; i--) {
            if (mountPts[i].equals(mountPoint)) {
                // i indexes the table directly, because getMountPoint returns the entries in file
                // order.
                return new FileSysTabEnt(table.getFstype(i));
            }
        }
        throw new ServiceException(314, "No mounted file system at " + mountPoint);
    }
}

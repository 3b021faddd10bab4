package com.installshield.wizard.platform.hpux.service.file;

/**
 * One entry of the HP-UX mount table.
 */
public class FileSysTabEnt
{
    private String fsType;

    public FileSysTabEnt(String fsType)
    {
        // The type is taken as read from the mount table; it is "" when that field is missing.
        this.fsType = fsType;
    }

    /** @return the file system type, e.g. "vxfs" or "cdfs" */
    public String getFSType()
    {
        return fsType;
    }
}

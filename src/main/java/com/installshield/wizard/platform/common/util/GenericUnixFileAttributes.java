package com.installshield.wizard.platform.common.util;

import com.installshield.util.FileAttributes;

/**
 * Converts between Unix permission bits (the mode of stat, chmod) and
 * FileAttributes.
 */
public class GenericUnixFileAttributes {

    public static final int S_IXUSR = 0100;
    public static final int S_IXGRP = 010;
    public static final int S_IXOTH = 01;

    /** Unix permission bits, each at the index of its FileAttributes bit. */
    private static final int[] unixBits = { 0400, 0200, S_IXUSR, 040, 020, S_IXGRP, 04, 02, S_IXOTH };

    private static final int[] attributeBits = {
	FileAttributes.OWNER_READ, FileAttributes.OWNER_WRITE, FileAttributes.OWNER_EXECUTE,
	FileAttributes.GROUP_READ, FileAttributes.GROUP_WRITE, FileAttributes.GROUP_EXECUTE,
	FileAttributes.OTHERS_READ, FileAttributes.OTHERS_WRITE, FileAttributes.OTHERS_EXECUTE };

    /**
     * Returns the attributes of the given file's mode. The name does not change
     * the result: the permission bits are all FileAttributes holds on Unix.
     */
    public static FileAttributes getAttributeObject(String fileName, int mode) {
	return getAttributeObject(mode);
    }

    /**
     * Returns the attributes set in the permission bits of mode (other bits of
     * the mode, such as the file type, are ignored).
     */
    public static FileAttributes getAttributeObject(int mode) {
	FileAttributes attributes = new FileAttributes();
	for (int i = 0; i < unixBits.length; i++) {
	    // For example, mode 0100755 (a regular file, 0755) gives owner rwx, group r-x and others
	    // r-x; the 0100000 type bit is ignored.
	    attributes.setAttributeState(attributeBits[i], (mode & unixBits[i]) != 0);
	}
	return attributes;
    }

    /**
     * Returns the Unix permission bits of the attributes.
     */
    public static int getMode(FileAttributes attributes) {
	// Only the nine permission bits are produced, never setuid, setgid or sticky.
	int mode = 0;
	for (int i = 0; i < unixBits.length; i++) {
	    if (attributes.getAttributeState(attributeBits[i]))
		mode |= unixBits[i];
	}
	return mode;
    }

    /**
     * Returns the mode as the octal text chmod takes, for example "755".
     */
    public static String getGUMode(FileAttributes attributes) {
	// There is no leading zero: 0644 gives "644", 0007 gives "7" and 0 gives "0".
	return Integer.toOctalString(getMode(attributes));
    }
}

package com.installshield.util;

/**
 * A set of file permission bits.
 */
public class FileAttributes
{
    /**
     * Each constant is a single bit, so masks combine with '|'. For example OWNER_READ |
     * OWNER_WRITE is 3.
     */
    public static final int OWNER_READ = 1;
    public static final int OWNER_WRITE = 2;
    public static final int OWNER_EXECUTE = 4;
    public static final int GROUP_READ = 8;
    public static final int GROUP_WRITE = 16;
    public static final int GROUP_EXECUTE = 32;
    public static final int OTHERS_READ = 64;
    public static final int OTHERS_WRITE = 128;
    public static final int OTHERS_EXECUTE = 256;

    /**
     * A new set has no bit set.
     */
    private int attributes = 0;

    /**
     * Sets (or clears) every bit of <code>mask</code>.
     */
    public void setAttributeState(int mask, boolean state)
    {
        if (state)
        {
            attributes |= mask;
        }
        else
        {
            attributes &= ~mask;
        }
    }

    /**
     * Returns true if every bit of <code>mask</code> is set.
     */
    public boolean getAttributeState(int mask)
    {
        // A mask of 0 always gives true. A mask of 3 gives true only when both bits are set.
        return (attributes & mask) == mask;
    }
}

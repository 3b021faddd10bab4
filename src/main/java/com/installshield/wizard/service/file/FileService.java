/*
 * Contract for file, directory and partition work on the target system. Methods returning int give
 * a status code: in PureJavaFileServiceImpl 0 means done and 2 means the request was not carried
 * out. Other failures come as a ServiceException with a code, such as 305 for what java.io alone
 * cannot do.
 */
package com.installshield.wizard.service.file;

import com.installshield.util.FileAttributes;
import com.installshield.wizard.service.ServiceException;

/**
 * The file service: file, directory and partition operations of the target system.
 */
public interface FileService
{
    /** The name the service is registered and looked up under. */
    public static final String NAME = "fileService";

    /** Directory names known to getNamedDirectory. */
    public static final String LIBRARY_DIR = "lib";
    /**
     * getNamedDirectory in PureJavaFileServiceImpl compares these with equals, so case must match,
     * and any other name gives code 314.
     */
    public static final String INSTALL_DIR = "install";
    /**
     * The pure Java implementation resolves this to java.io.tmpdir, and LOG_DIR falls back to it.
     */
    public static final String TEMP_DIR = "temp";
    public static final String LOG_DIR = "log";
    /**
     * The pure Java implementation resolves this to the user.home system property.
     */
    public static final String HOME_DIR = "home";

    /** Entry types for getDirectoryList; they may be or-ed together. */
    public static final int FILES = 1;
    /**
     * FILES | DIRECTORIES is 3 and asks for both kinds of entry; a type of 0 matches nothing in
     * the pure Java listing.
     */
    public static final int DIRECTORIES = 2;

    public boolean canRead(String fileName);

    public int copyFile(String source, String destination, boolean overwrite) throws ServiceException;

    public int moveFile(String source, String destination, boolean overwrite) throws ServiceException;

    public int deleteFile(String fileName) throws ServiceException;

    /**
     * In the pure Java implementation this means ifEmpty true and includeSubDirs false, so only an
     * already empty directory is removed; otherwise code 2 is thrown.
     */
    public int deleteDirectory(String directory) throws ServiceException;

    public int deleteDirectory(String directory, boolean ifEmpty, boolean includeSubDirs) throws ServiceException;

    public String[] getDirectoryList(String directory, int type) throws ServiceException;

    public long getDirectorySize(String directory) throws ServiceException;

    public String getNamedDirectory(String name) throws ServiceException;

    public boolean isDirectoryWritable(String directory);

    public FileAttributes getFileAttributes(String fileName) throws ServiceException;

    public void setFileAttributes(String fileName, FileAttributes attributes) throws ServiceException;

    public void setFileExecutable(String fileName) throws ServiceException;

    public String getFileOwner(String fileName) throws ServiceException;

    public void setFileOwner(String fileName, String owner) throws ServiceException;

    public String getFileOwnerGroup(String fileName) throws ServiceException;

    public void setFileOwnerGroup(String fileName, String group) throws ServiceException;

    public void setFileCreated(String fileName, long date) throws ServiceException;

    public void setFileModified(String fileName, long date) throws ServiceException;

    /**
     * The pure Java implementation sets only the modified time and ignores created and accessed.
     */
    public void setFileTimes(String fileName, long created, long accessed, long modified) throws ServiceException;

    public String[] getPartitionNames() throws ServiceException;

    public long getPartitionFreeSpace(String partition) throws ServiceException;

    /**
     * The pure Java implementation ignores requiredBytes and returns what the one-argument form
     * returns.
     */
    public long getPartitionFreeSpace(String partition, long requiredBytes) throws ServiceException;

    public String getPartitionFormat(String partition) throws ServiceException;

    public int getPartitionType(String partition) throws ServiceException;

    public boolean isPartitionWritable(String partition) throws ServiceException;

    public boolean supportsLongFileNames(String partition) throws ServiceException;

    public void validateFileName(String fileName) throws ServiceException;

    public int getSystemUMask() throws ServiceException;

    public void setSystemUMask(int mask) throws ServiceException;

    public void createSymbolicLink(String target, String linkName, boolean overwrite) throws ServiceException;

    public void removeSymbolicLink(String linkName) throws ServiceException;
}

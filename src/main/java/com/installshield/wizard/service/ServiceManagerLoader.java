package com.installshield.wizard.service;

import com.installshield.qjml.QJML;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.URLUtils;
import com.installshield.util.ZipUtils;
import com.zerog.interfaces.service.ServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class contains methods for discovering what wizard services are
 * available in the wizard's home directory and presenting them as a
 * <code>ServiceManager</code>.
 */
public class ServiceManagerLoader {
  /**
   * Loads the available Wizard Services and exposes them through
   * a <code>ServiceManager</code>.
   *
   * @param home the wizard home directory.
   * @return the loaded services; this is never <code>null</code>. If no
   * wizard services are discoverable, then an "empty" service manager
   * is returned that contains no service implementors.
   * @exception ServiceException if an error occurs where services are
   * loaded.
   */
  public static ServiceManager loadServiceManager( String home ) throws ServiceException {
    ServicesInf servicesInf = null;
    try {
      // Any failure here, including a missing services.inf, is rethrown as ServiceException 102.
      // The stack trace is printed only when the is.debug system property is set.
      servicesInf = loadServicesInf(home);  
    }
    catch (Exception e) {
      if (System.getProperty("is.debug") != null) {
        e.printStackTrace();
      }
      
      throw new ServiceException(
        102,
        "services inf could not be loaded: " + e.getMessage()
      );
    }
    
    // use the Sun XML parser for reading QJML files
    
    QJML.setParserClass( "com.sun.xml.parser.Parser" );
    
    // The manager is always returned, even when no services definition can be read below.
    ServiceManagerImpl wizard = new ServiceManagerImpl();
    initializeWizardHome(wizard, home);
    
    /*
     * read the services definition file
     */

    ServicesDefinition services = null;

    // Resource path is "/" + resource id + services file name, looked up inside home first and
    // then on the class path.
    URL servicesFileURL =
      getResource(
        "/" + servicesInf.getResId() + servicesInf.getServices(),
        home
      );

    // A null URL is not an error: the manager keeps a null services definition.
    if (servicesFileURL != null) {
      // The digest check runs before parsing, so a file whose digest no longer matches
      // services.inf is never read.
      try {
        // verify the digest of the services file
        if (!servicesInf.getServicesDigest().equals(
          QJML.createDigest(
            servicesFileURL,
            ServicesDefinition.class,
            ServicesDefinition.class.getName().getBytes()
          ))) {
          // TODO: localize this
          throw new ServiceException(
            103,
            "services file has changed since it was created"
          );
        }
    
        // read services definition
        services = (ServicesDefinition)QJML.read
          (servicesFileURL,            
           ServicesDefinition.class);    
      }
      catch (IOException ioErr) {
        // Read failures are only reported; loading goes on and the definition stays null.
        System.err.println(
          LocalizedStringResolver.resolve(
            "com.installshield.wizard.i18n.WizardResources",
            "WizardLoader.couldNotLoadService",
            new String[] { "/services.inf" }
          )
        );
    
        if (System.getProperty("is.debug") != null) {
          ioErr.printStackTrace();
        }
      }
    }

    wizard.setServicesInf(servicesInf);
    wizard.setServicesDefinition(services);

    return wizard;
  }

  /*
   * reads the services.inf file, whether found in a directory, or found
   * stored as an entry in an archive file.
   */
  public static ServicesInf loadServicesInf(String home) throws IOException {
    ServicesInf servicesInf = null;
    File homeFile = new File(home);

    // Home may be an archive file or a directory. Any other path, or a missing entry in either
    // layout, ends in the FileNotFoundException below.
    if (homeFile.isFile()) {
      // handle archive
      ZipFile archive = new ZipFile(homeFile);
      ZipEntry entry = archive.getEntry(ZipUtils.cleanZipEntry("/services.inf"));

      // Both branches pass the same class-name bytes, so archive and directory layouts produce
      // equivalent ServicesInf objects.
      try {
      if (entry != null) {
	// now read the container info
	servicesInf = new ServicesInf(
	  ZipUtils.createZipInputStream(archive.getInputStream(entry)),
	  ServiceManagerLoader.class.getName().getBytes()
	);
      } 
      }
      finally {
        archive.close();
      }
    } else if (homeFile.isDirectory()) {
      File servicesFile = new File(home, "/services.inf");

      if (servicesFile.isFile()) {
	InputStream in = new FileInputStream(servicesFile);

	// now read the container info
	try {
	servicesInf = new ServicesInf(
	  in,
	  ServiceManagerLoader.class.getName().getBytes()
	);
	}
	finally {
	  in.close();
	}
      }
    }

    if (servicesInf == null) {
      throw new FileNotFoundException("cannot find /services.inf in " + home);
    }

    return servicesInf;
  }

  private static void initializeWizardHome(ServiceManagerImpl wizard, String home) {
    home = new File(FileUtils.normalizeFileName(home)).getAbsolutePath();
    wizard.setHome(home);
  }

  /*
   * Locates a resource inside the wizard home through the archive URL
   * handler, falling back on the class loader if that fails.
   */

  protected static URL getResource(String name, String home) {
    URL resourceURL = null;

    if (name != null) {
      // The leading slash makes Class.getResource resolve from the class path root rather than
      // this package.
      if (!name.startsWith("/")) {
        name = "/" + name;
      }
      
      // The archive URL path is home + "+" + name. The stream is opened only to probe that the
      // resource exists and is closed straight away.
      try {
	// build an archive URL for the resource inside home
        resourceURL =
          new URL(
            "archive", "", -1, 
	    URLUtils.encodeArchiveURLPath(home + "+" + name));

	// ensure file archive name exists, otherwise fall back on jar style of
	// resource loading
	InputStream resourceIn = resourceURL.openStream();
	resourceIn.close();
      }
      catch (IOException ioErr) {
	// give up on handling URL by archive handler
	resourceURL = null;
      }
    }

    // Falls back to the class loader when the archive handler cannot open the resource.
    if (resourceURL == null) {
      resourceURL = ServiceManagerImpl.class.getResource(name);
    }

    return
      resourceURL;
  }
}

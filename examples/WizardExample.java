import com.installshield.util.FileAttributes;
import com.installshield.wizard.service.LocalWizardServicesManager;
import com.installshield.wizard.service.WizardServicesImpl;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.system.SystemUtilService;

/**
 * Plays the wizard: loads the services of a wizard home, gets the file and system services
 * (the implementors that fit this OS best), uses them on a file and shuts the services down.
 *
 *   java -cp target/classes examples/WizardExample.java examples/wizard-home FILE
 */
public class WizardExample
{
    public static void main(String[] args) throws Exception
    {
        // Both the wizard home and the file are required; a wrong count exits with 2 before any
        // service is loaded.
        if (args.length != 2)
        {
            System.err.println("usage: java -cp target/classes examples/WizardExample.java <wizard home> <file>");
            System.exit(2);
        }
        String file = args[1];
        // Loaded outside the try: if loading fails there is nothing to shut down.
        WizardServicesImpl services = LocalWizardServicesManager.loadWizardServices(args[0]);
        try
        {
            FileService fs = (FileService) services.getService(FileService.NAME);
            SystemUtilService sys = (SystemUtilService) services.getService(SystemUtilService.NAME);
            // Prints which implementor class was picked for each service.
            System.out.println(FileService.NAME + ": " + fs.getClass().getName());
            System.out.println(SystemUtilService.NAME + ": " + sys.getClass().getName());

            System.out.println("owner: " + fs.getFileOwner(file));
            System.out.println("group: " + fs.getFileOwnerGroup(file));
            System.out.println("executable before: " + fs.getFileAttributes(file).getAttributeState(FileAttributes.OWNER_EXECUTE));
            // The bit is read before and after so the output shows what setFileExecutable changed.
            fs.setFileExecutable(file);
            System.out.println("executable after: " + fs.getFileAttributes(file).getAttributeState(FileAttributes.OWNER_EXECUTE));
            System.out.println("HOME: " + sys.getEnvironmentVariable("HOME"));
        }
        finally
        {
            // runs cleanup() of each implementor handed out (the file service stops its shell script)
            services.shutdown();
            // Printed only after shutdown returns.
            System.out.println("services shut down");
        }
    }
}

/*
 * Stops the Windows SNMP service during both install and uninstall and records the name of the
 * stopped service in $SNMP_SERVICE_NAME$. If the service named "SNMP" was not stopped, it falls
 * back to one named "Net-SNMP Agent". The two-argument stop taking the variables picks the service
 * and sets the variable. The overload taking a service name sends the stop control and polls until
 * the service is stopped or about a minute passes.
 */
package com.pelravex.iacustomcode;

import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.api.pub.VariableAccess;

public class StopSnmpService extends CustomCodeAction
{
    public void install( InstallerProxy proxy ) throws InstallException
    {
        Win32Service svc = (Win32Service)proxy.getService( Win32Service.class );
        stop( svc, proxy );
    }

    public void uninstall( UninstallerProxy proxy ) throws InstallException
    {
        Win32Service svc = (Win32Service)proxy.getService( Win32Service.class );
        stop( svc, proxy );
    }

    public String getInstallStatusMessage()
    {
        return "Stopping SNMP service...";
    }

    public String getUninstallStatusMessage()
    {
        return "Stopping SNMP service...";
    }

    private static void stop( Win32Service svc, VariableAccess variables )
    {
        String snmpService = "SNMP";
        System.err.println( "Stopping SNMP service..." );
        // Cleared first, so it stays null when neither service is stopped or a ServiceException
        // ends the attempt.
        variables.setVariable( "$SNMP_SERVICE_NAME$", null );
        try {
            boolean any = false;
            if ( svc.serviceExists( snmpService ) ) {
                any = stop( svc, snmpService );
            }
            // An SNMP service that was already stopped also counts as not stopped here, so the
            // Net-SNMP service is tried as well.
            if ( ! any ) {
                System.err.println( "Didn't stop snmp service, trying net-snmp..." );
                snmpService = "Net-SNMP Agent";
                if ( svc.serviceExists(snmpService) ) {
                    any = stop( svc, snmpService );
                }
            }

            if ( any )
                variables.setVariable( "$SNMP_SERVICE_NAME$", snmpService );
            else
                System.err.println( "No snmp services were stopped.");
        }
        catch ( ServiceException se ) {
            se.printStackTrace();
        }
    }

    private static boolean stop( Win32Service svc, String snmpService ) throws ServiceException
    {
        boolean stopRequested = false;
        com.installshield.wizard.platform.win32.win32service.NTServiceStatus curStatus =
            svc.queryNTServiceStatus( snmpService );
        // state 1: stopped
        if ( curStatus.getCurrentState() == 1 ) {
            System.err.printf( "\"%s\" has already been stopped... skipping...\n", snmpService );
        }
        else {
            // state 3: stop pending; control code 1: stop
            if ( curStatus.getCurrentState() != 3 ) {
                // Sent only when the service is not already stop-pending; the status it returns is
                // what the polling loop first tests.
                curStatus = svc.controlNTService( snmpService, 1 );
            }

            int count = 0;
            int maxCount = 60;
            // At most 60 one-second waits, each followed by a fresh status query.
            while ( count < maxCount && curStatus.getCurrentState() != 1 ) {
                try {
                    Thread.sleep( 1000 );
                    System.out.println( "waiting for " + snmpService + " service to stop" );
                }
                catch (InterruptedException ie) {
                    Thread.interrupted();
                }
                curStatus = svc.queryNTServiceStatus( snmpService );
                ++count;
            }
            int state = curStatus.getCurrentState();
            if ( state != 1 )
                System.err.println( "Warning: " + snmpService
                                    + " service is stuck in the "
                                    + com.installshield.wizard.platform.win32.win32service.NTServiceStatus.stateToString( state )
                                    + " state.");
            // Set to true whenever a stop was sent or already pending, even if the service never
            // reached the stopped state, so the caller records its name either way.
            stopRequested = true;
        }
        return stopRequested;
    }
}

/*
 * Checks that StopSnmpService stops the running SNMP service, or else the Net-SNMP Agent, and
 * stores the stopped service's name in SNMP_SERVICE_NAME.
 */
package com.pelravex.iacustomcode;

import static org.junit.jupiter.api.Assertions.*;

import com.installshield.wizard.platform.win32.StandInServiceManager;
import com.installshield.wizard.platform.win32.Win32Service;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import org.junit.jupiter.api.Test;

class StopSnmpServiceTest
{
    private static String run(InstallerProxy ip, String services, String after) throws Exception
    {
        StandInServiceManager scm = new StandInServiceManager(services);
        ip.register(Win32Service.class, scm);
        // The preset value shows that the action overwrites the variable, even with an empty name.
        ip.setVariable("SNMP_SERVICE_NAME", "before");
        if (ip instanceof UninstallerProxy)
            new StopSnmpService().uninstall((UninstallerProxy) ip);
        else
            new StopSnmpService().install(ip);
        // After the action, the manager must show the expected service state.
        assertTrue(scm.toString().contains(after), scm.toString());
        return ip.substitute("$SNMP_SERVICE_NAME$");
    }

    @Test
    void stopsSnmpElseNetSnmpAgentAndNamesIt() throws Exception
    {
        assertEquals("SNMP", run(new InstallerProxy(), "SNMP=RUNNING", "SNMP=STOPPED"));
        // SNMP is already stopped, so the action falls through to Net-SNMP Agent.
        assertEquals("Net-SNMP Agent", run(new InstallerProxy(),
            "SNMP=STOPPED,Net-SNMP Agent=RUNNING", "Net-SNMP Agent=STOPPED"));
        // With neither service present, uninstall clears the name and leaves other services
        // running.
        assertEquals("", run(new UninstallerProxy(), "Other=RUNNING", "Other=RUNNING"));
    }
}

// Stand-in for the Windows service control manager (the real one is reached through native code
// on Windows); used by the installer host stand-in.
package com.installshield.wizard.platform.win32;

import com.installshield.wizard.platform.win32.win32service.NTServiceStatus;
import com.installshield.wizard.service.ServiceException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A service control manager that knows the services it is given, each in a state. Stopping a
 * running service leaves it STOP_PENDING; the next query finds it STOPPED.
 */
public class StandInServiceManager implements Win32Service {

    private static final int ERROR_SERVICE_DOES_NOT_EXIST = 1060;
    private static final int ERROR_INVALID_SERVICE_CONTROL = 1052;
    private static final int ERROR_SERVICE_NOT_ACTIVE = 1062;

    /** State by service name. */
    private Hashtable states = new Hashtable();

    /**
     * Takes the services as "name=STATE,name=STATE", STATE a name of
     * NTServiceStatus.stateToString (RUNNING, STOPPED, ...).
     */
    public StandInServiceManager(String spec) {
        StringTokenizer st = new StringTokenizer(spec, ",");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken();
            int eq = entry.lastIndexOf('=');
            String stateName = entry.substring(eq + 1).trim();
            int state = 1;
            while (!NTServiceStatus.stateToString(state).equals(stateName)) {
                if (++state > 7) {
                    throw new IllegalArgumentException("unknown service state: " + entry);
                }
            }
            states.put(entry.substring(0, eq).trim(), Integer.valueOf(state));
        }
    }

    public boolean serviceExists(String serviceName) {
        return states.containsKey(serviceName);
    }

    public synchronized NTServiceStatus queryNTServiceStatus(String serviceName)
        throws ServiceException {
        int state = stateOf(serviceName);
        if (state == 3) {
            // the stop requested earlier has completed
            state = 1;
            states.put(serviceName, Integer.valueOf(state));
        }
        return new NTServiceStatus(state);
    }

    /**
     * Control code 1 stops a running service: it becomes STOP_PENDING.
     */
    public synchronized NTServiceStatus controlNTService(String serviceName, int control)
        throws ServiceException {
        int state = stateOf(serviceName);
        // Only the stop control (1) is accepted here. The Windows service control manager also
        // takes others, such as pause (2) and continue (3), from services that allow them.
        if (control != 1) {
            throw new ServiceException(ERROR_INVALID_SERVICE_CONTROL,
                                       "control " + control + " is not accepted by " + serviceName);
        }
        if (state == 1) {
            throw new ServiceException(ERROR_SERVICE_NOT_ACTIVE, serviceName + " is not started");
        }
        states.put(serviceName, Integer.valueOf(3));
        return new NTServiceStatus(3);
    }

    private int stateOf(String serviceName) throws ServiceException {
        Integer state = (Integer)states.get(serviceName);
        if (state == null) {
            throw new ServiceException(ERROR_SERVICE_DOES_NOT_EXIST, "no service " + serviceName);
        }
        return state.intValue();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = states.keys(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            sb.append(sb.length() > 0 ? ", " : "").append(name).append('=')
              .append(NTServiceStatus.stateToString(((Integer)states.get(name)).intValue()));
        }
        return sb.toString();
    }
}

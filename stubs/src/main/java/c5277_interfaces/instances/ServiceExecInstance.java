// Replacement of the outside device-library API (c5277_interfaces): a service library instance that runs actions.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

public abstract class ServiceExecInstance extends Instance
{
    public abstract EProcResult init(Object l_params, ServiceHandler l_handler);
    public abstract EProcResult exec(String l_action, HashMap<Integer, ConfigurationRecord> l_crs, Integer l_sn, ProgressHandler l_handler);
}

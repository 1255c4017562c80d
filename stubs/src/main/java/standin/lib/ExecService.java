// Stand-in library for tests and tries: a service library that applies the configuration records of an action one by one, reporting progress.
package standin.lib;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.ServiceExecInstance;

import java.util.HashMap;
import java.util.TreeMap;

public class ExecService extends ServiceExecInstance
{
    @Override
    public EProcResult init(Object l_params, ServiceHandler l_handler)
    {
        return EProcResult.OK;
    }

    /**
     * Goes through the records sorted by id, 300 ms each, reporting progress; returns OK once all are done.
     */
    @Override
    public EProcResult exec(String l_action, HashMap<Integer, ConfigurationRecord> l_crs, Integer l_sn, ProgressHandler l_handler)
    {
        TreeMap<Integer, ConfigurationRecord> sorted = new TreeMap<>(l_crs);
        int done = 0;
        l_handler.update(null, 0);
        for (ConfigurationRecord cr : sorted.values())
        {
            try
            {
                Thread.sleep(300);
            }
            catch (InterruptedException ex)
            {
                l_handler.update(EProcResult.FAULT, 100);
                return EProcResult.FAULT;
            }
            done++;
            l_handler.update(null, done * 100 / sorted.size());
        }
        l_handler.update(EProcResult.OK, 100);
        return EProcResult.OK;
    }
}

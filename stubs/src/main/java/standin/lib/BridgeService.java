// Stand-in library for tests and tries: a bridge service library that echoes the data of each active link back over it.
package standin.lib;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.BridgeServiceInstance;

import java.util.HashSet;

public class BridgeService extends BridgeServiceInstance
{
    private final HashSet<String> links = new HashSet<>();

    @Override
    public synchronized EProcResult up(String l_master_id)
    {
        links.add(l_master_id);
        return EProcResult.OK;
    }

    @Override
    public synchronized void down(String l_master_id)
    {
        links.remove(l_master_id);
    }

    /**
     * Data of a link that is up goes back through the handler at once; any other data is dropped.
     */
    @Override
    public void send(String l_master_id, byte[] l_data)
    {
        synchronized (this)
        {
            if (!links.contains(l_master_id))
            {
                return;
            }
        }
        if (null != handler && null != l_data)
        {
            handler.recv(l_master_id, l_data);
        }
    }
}

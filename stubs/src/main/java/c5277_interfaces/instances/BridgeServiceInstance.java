// Replacement of the outside device-library API (c5277_interfaces): a service library instance that carries data over links.
package c5277_interfaces.instances;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.BridgeHandler;

public abstract class BridgeServiceInstance extends Instance
{
    protected BridgeHandler handler = null;

    public void set_handler(BridgeHandler l_handler) {handler = l_handler;}

    public abstract EProcResult up(String l_master_id);
    public abstract void down(String l_master_id);
    public abstract void send(String l_master_id, byte[] l_data);
}

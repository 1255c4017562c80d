// Replacement of the outside device-library API (c5277_interfaces): takes the data a bridge link sends back.
package c5277_interfaces.listeners;

public abstract class BridgeHandler
{
    public abstract void recv(String l_master_id, byte[] l_data);
}

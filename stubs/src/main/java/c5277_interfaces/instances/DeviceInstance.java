// Replacement of the outside device-library API (c5277_interfaces): a device library instance driving one device.
package c5277_interfaces.instances;

import c5277_interfaces.enums.EProcResult;

import java.util.Map;

public abstract class DeviceInstance extends Instance
{
    public abstract EProcResult exec(int l_channel, byte[] l_param);
    public abstract Map<Integer, byte[]> get_values();
    public abstract EProcResult fw_update(byte[] l_data, byte[] l_crc, ProgressHandler l_handler);
}

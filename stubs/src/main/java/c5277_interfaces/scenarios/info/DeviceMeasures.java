// Replacement of the outside device-library API (c5277_interfaces): the channel values of one device, handed to an inform script.
package c5277_interfaces.scenarios.info;

import java.util.Map;

public class DeviceMeasures
{
    private long device_id;
    private Map<Integer, byte[]> values;

    public DeviceMeasures(long l_device_id, Map<Integer, byte[]> l_values)
    {
        device_id = l_device_id;
        values = l_values;
    }

    public long get_device_id() {return device_id;}
    public Map<Integer, byte[]> get_values() {return values;}
}

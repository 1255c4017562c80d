// Stand-in library for tests and tries: an inform script that sends every user the channel values of all devices.
package standin.lib;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.scenarios.info.DeviceMeasures;
import c5277_interfaces.scenarios.info.InformImpl;
import c5277_interfaces.scenarios.info.messages.Message;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class EchoInformScript extends InformImpl
{
    public EchoInformScript(LogHandler l_log, long l_time_delta)
    {
        super(l_log, l_time_delta);
    }

    /**
     * Text: "<login>: <device id> <channel>=<HEX>,...; ..." with devices and channels sorted by id.
     */
    @Override
    public boolean exec(Collection<DeviceMeasures> l_dms, Map<String, Long> l_users, Boolean l_allowed, Collection<Message> l_messages)
    {
        if (!Boolean.TRUE.equals(l_allowed))
        {
            return false;
        }
        TreeMap<Long, Map<Integer, byte[]>> devices = new TreeMap<>();
        for (DeviceMeasures dm : l_dms)
        {
            devices.put(dm.get_device_id(), null == dm.get_values() ? new TreeMap<>() : dm.get_values());
        }
        StringBuilder summary = new StringBuilder();
        for (Map.Entry<Long, Map<Integer, byte[]>> device : devices.entrySet())
        {
            summary.append(0 == summary.length() ? "" : "; ").append(device.getKey());
            String separator = " ";
            for (Map.Entry<Integer, byte[]> value : new TreeMap<>(device.getValue()).entrySet())
            {
                summary.append(separator).append(value.getKey()).append('=');
                summary.append(null == value.getValue() ? "" : Utils.printHexBinary(value.getValue()));
                separator = ",";
            }
        }
        int count = 0;
        for (Map.Entry<String, Long> user : l_users.entrySet())
        {
            l_messages.add(new Message(user.getValue(), user.getKey() + ": " + summary));
            count++;
        }
        log.log(ELogType.INF, "EchoInformScript", "messages:" + count + ", " + summary);
        return 0 < count;
    }
}

// Stand-in library for tests and tries: a device library that keeps the parameter of each commanded channel and checks a CRC32 on firmware update.
package standin.lib;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceInstance;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class StandInDevice extends DeviceInstance
{
    private final HashMap<Integer, byte[]> values = new HashMap<>();

    @Override
    public synchronized EProcResult exec(int l_channel, byte[] l_param)
    {
        values.put(l_channel, l_param);
        return EProcResult.OK;
    }

    @Override
    public synchronized Map<Integer, byte[]> get_values()
    {
        return new HashMap<>(values);
    }

    /**
     * "Writes" the image in four quarters (progress 0, 25, 50, 75, 100 ms apart) while computing its CRC32,
     * then compares it with the 4 CRC bytes (big-endian): OK or FAULT, reported with progress 100 and returned.
     * No data or a CRC that is not 4 bytes gives INVALID_DATA at once.
     */
    @Override
    public EProcResult fw_update(byte[] l_data, byte[] l_crc, ProgressHandler l_handler)
    {
        if (null == l_data || null == l_crc || 4 != l_crc.length)
        {
            l_handler.update(EProcResult.INVALID_DATA, 100);
            return EProcResult.INVALID_DATA;
        }
        CRC32 crc32 = new CRC32();
        for (int part = 0; part < 4; part++)
        {
            l_handler.update(null, part * 25);
            int from = l_data.length * part / 4;
            crc32.update(l_data, from, l_data.length * (part + 1) / 4 - from);
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                l_handler.update(EProcResult.FAULT, 100);
                return EProcResult.FAULT;
            }
        }
        EProcResult result = ((int)crc32.getValue() == ByteBuffer.wrap(l_crc).getInt()) ? EProcResult.OK : EProcResult.FAULT;
        l_handler.update(result, 100);
        return result;
    }
}

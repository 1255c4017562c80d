/*
 * Answers an INFO order. exec sets OK only when the target item is a Device, and get_wobjs adds
 * the nested INFO object only in that same case, so an INVALID_DATA reply carries no INFO.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;

import java.util.Map;
import java.util.TreeMap;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Replies with the target device's info: INFO {VENDOR_ID, DEVICE_ID (model id), CHANNELS [{NUM, VALUE}]}.
 * The info is nested because the order's own DEVICE_ID is the project item id.
 */
public class DeviceInfoOrder extends EPROrder
{
    public DeviceInfoOrder(c5277_instance l_root_inst, Long l_session_id, wObject l_wobj) throws Exception
    {
        super(l_root_inst, l_session_id, EControllerOrderType.INFO, l_wobj);
    }

    @Override
    public void exec()
    {
        // The item type decides the result here, and get_wobjs tests it again on its own, so both
        // agree as long as item stays the same.
        set_epr(item instanceof Device ? EProcResult.OK : EProcResult.INVALID_DATA);
        root_inst.get_communicator().force();
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = super.get_wobjs();
        if(item instanceof Device)
        {
            Device device = (Device)item;
            wObject w_info = new wObject(wDict.INFO);
            w_info.add(new wNumber(wDict.VENDOR_ID, device.get_vendor_id()));
            w_info.add(new wNumber(wDict.DEVICE_ID, device.get_device_id()));
            wArray w_channels = new wArray(wDict.CHANNELS);
            // A device with no value map still gets an empty CHANNELS array.
            Map<Integer,byte[]> values = device.get_values();
            if(null != values)
            {
                // Copying into a TreeMap sends channels in ascending number order: channels 3, 1,
                // 2 go out as 1, 2, 3.
                for(Map.Entry<Integer,byte[]> entry : new TreeMap<>(values).entrySet())
                {
                    wObject w_channel = new wObject();
                    w_channel.add(new wNumber(wDict.NUM, entry.getKey()));
                    // Each value goes out as raw bytes, unlike Command's PARAM, which arrives as a
                    // hex string.
                    w_channel.add(new wBytes(wDict.VALUE, entry.getValue()));
                    w_channels.add(w_channel);
                }
            }
            w_info.add(w_channels);
            w_result.add(w_info);
        }
        return w_result;
    }
}

/*
 * Reports devices found by a service. The constructor keeps a copy of the given list, empty for
 * null; exec queues this order and calls force; get_wobjs writes one ITEMS entry per device.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.PnPInfo;

import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * Tells the server of devices a service found: ITEMS [{VENDOR_ID, DEVICE_ID, ADDRESS}].
 */
public class PnPDevicesAddOrder extends Order
{
    private LinkedList<PnPInfo> pnp_infos;

    public PnPDevicesAddOrder(c5277_instance l_root_inst, LinkedList<PnPInfo> l_pnp_infos)
    {
        // There is no incoming protocol object, so the base gets null.
        super(l_root_inst, null, EControllerOrderType.PNP_DEVICES_ADD, null);
        // The copy keeps later changes to the caller's list out of the report, and null gives an
        // empty ITEMS array.
        pnp_infos = null == l_pnp_infos ? new LinkedList<>() : new LinkedList<>(l_pnp_infos);
    }

    @Override
    public void exec()
    {
        // Nothing is done locally; running the order only sends it.
        root_inst.get_communicator().add_order(this);
        root_inst.get_communicator().force();
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = super.get_wobjs();
        wArray w_items = new wArray(wDict.ITEMS);
        for(PnPInfo pnp_info : pnp_infos)
        {
            wObject w_item = new wObject();
            w_item.add(new wNumber(wDict.VENDOR_ID, pnp_info.get_vendor_id()));
            w_item.add(new wNumber(wDict.DEVICE_ID, pnp_info.get_device_id()));
            w_item.add(new wString(wDict.ADDRESS, pnp_info.get_address()));
            w_items.add(w_item);
        }
        w_result.add(w_items);
        return w_result;
    }
}

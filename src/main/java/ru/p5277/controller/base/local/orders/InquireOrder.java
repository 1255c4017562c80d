package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wObject;

/**
 * Asks the target device for an inquiry now; the result is OK, or INVALID_DATA without a device.
 */
public class InquireOrder extends EPROrder
{
    public InquireOrder(c5277_instance l_root_inst, wObject l_wobj) throws Exception
    {
        // Inquiry orders have no session.
        super(l_root_inst, null, EControllerOrderType.INQUIRE, l_wobj);
    }

    @Override
    public void exec()
    {
        if(item instanceof Device)
        {
            ((Device)item).inquiry_request(false);
            set_epr(EProcResult.OK);
        }
        else
        {
            set_epr(EProcResult.INVALID_DATA);
        }
        // force runs on both paths, so the result goes out even for INVALID_DATA.
        root_inst.get_communicator().force();
    }
}

/*
 * Handles the scenarios block the same way as the local project order. A reset installs a new
 * block and saves, any failure is only logged, and the order is queued and forced either way;
 * get_wobjs adds the block only for a read that finds one.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.pp.w5277c.wprot.wObject;

/**
 * Reads (LOCAL_SCB_READ) or empties (LOCAL_SCB_RESET) the local scenarios block; the order itself
 * is queued as the reply, the read one carrying the block.
 */
public class LocalSCBOrder extends Order
{
    public LocalSCBOrder(c5277_instance l_root_inst, EControllerOrderType l_type, wObject l_wobj) throws Exception
    {
        super(l_root_inst, null, l_type, l_wobj);
    }

    @Override
    public void exec()
    {
        try
        {
            if(EControllerOrderType.LOCAL_SCB_RESET == type)
            {
                // Reset installs a freshly built block instead of null, so a later read still
                // finds a block to send.
                root_inst.get_config().set_scenarios_block(new ScenariosBlock(root_inst));
                root_inst.get_config().save();
            }
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
        }
        root_inst.get_communicator().add_order(this);
        root_inst.get_communicator().force();
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = super.get_wobjs();
        ScenariosBlock sc_block = root_inst.get_config().get_scenarios_block();
        if(EControllerOrderType.LOCAL_SCB_READ == type && null != sc_block)
        {
            w_result.add(sc_block.get_wobjs());
        }
        return w_result;
    }
}

/*
 * For a reset, exec clears the config's project and saves, logging any failure. Either way it then
 * queues this order and calls force, and get_wobjs adds the project only for a read that finds
 * one.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wObject;

/**
 * Reads (LOCAL_PROJECT_READ) or drops (LOCAL_PROJECT_RESET) the local project; the order itself
 * is queued as the reply, the read one carrying the project.
 */
public class LocalProjectOrder extends Order
{
    public LocalProjectOrder(c5277_instance l_root_inst, EControllerOrderType l_type, wObject l_wobj) throws Exception
    {
        super(l_root_inst, null, l_type, l_wobj);
    }

    @Override
    public void exec()
    {
        try
        {
            if(EControllerOrderType.LOCAL_PROJECT_RESET == type)
            {
                root_inst.get_config().set_project(null);
                root_inst.get_config().save();
            }
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
        }
        // The order is queued even after a failed reset, so the server still gets a reply; the
        // failure itself is only logged.
        root_inst.get_communicator().add_order(this);
        root_inst.get_communicator().force();
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = super.get_wobjs();
        Project project = root_inst.get_config().get_project();
        if(EControllerOrderType.LOCAL_PROJECT_READ == type && null != project)
        {
            w_result.add(project.get_wobjs(false, false));
        }
        return w_result;
    }
}

/*
 * Adds an optional result and progress to an order's object. Both start null and are left out of
 * the object until they are set.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Order with a result and a progress; each change re-queues the order on the communicator so the
 * server gets every state.
 */
public class EPROrder extends Order
{
    /**
     * Volatile, so a value set on one thread is seen by a thread that builds the object.
     */
    private volatile EProcResult  epr = null;
    private volatile Byte         progress = null;

    public EPROrder(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_wobj)
    {
        super(l_root_inst, l_session_id, l_type, l_wobj);
    }

    public void set_epr(EProcResult l_epr)
    {
        epr = l_epr;
        root_inst.get_communicator().add_order(this);
    }

    public void set_progress(byte l_progress)
    {
        progress = l_progress;
        root_inst.get_communicator().add_order(this);
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = super.get_wobjs();
        // Each field is read once into a local, so the null check and the value written come from
        // the same read even if a setter runs meanwhile.
        EProcResult _epr = epr;
        Byte _progress = progress;
        if(null != _epr)
        {
            w_result.add(new wNumber(wDict.RESULT, _epr.get_id()));
        }
        if(null != _progress)
        {
            w_result.add(new wNumber(wDict.PROGRESS, _progress));
        }
        return w_result;
    }
}

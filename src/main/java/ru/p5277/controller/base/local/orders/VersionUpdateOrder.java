/*
 * Maps CONTENT_TYPE_ID to a content type when the order is built. In exec it hands that type to
 * the communicator to download, sets OK, INVALID_DATA or FAULT, and then calls force.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Starts the download of the content type named by CONTENT_TYPE_ID (required) and reports OK once
 * it started, INVALID_DATA for an unknown type.
 */
public class VersionUpdateOrder extends EPROrder
{
    private EContentType ect;

    public VersionUpdateOrder(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_wobj) throws Exception
    {
        super(l_root_inst, l_session_id, l_type, l_wobj);
        // If fromInt yields null, exec reports INVALID_DATA and get_wobjs leaves CONTENT_TYPE_ID
        // out, so the reply does not echo the unmatched id.
        ect = EContentType.fromInt(l_wobj.get(wDict.CONTENT_TYPE_ID).getInteger());
    }

    @Override
    public void exec()
    {
        if(null == ect)
        {
            set_epr(EProcResult.INVALID_DATA);
        }
        else
        {
            try
            {
                root_inst.get_communicator().download(ect);
                // OK means the download call returned without throwing, not that the content has
                // arrived.
                set_epr(EProcResult.OK);
            }
            catch(Exception ex)
            {
                root_inst.log(ELogType.ERR, toString(), ex);
                set_epr(EProcResult.FAULT);
            }
        }
        root_inst.get_communicator().force();
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = super.get_wobjs();
        if(null != ect)
        {
            w_result.add(new wNumber(wDict.CONTENT_TYPE_ID, ect.get_id()));
        }
        return w_result;
    }
}

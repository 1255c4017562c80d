package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.instances.BridgeServiceInstance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Service;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Data from a bridge the server opened: DATA goes to the target bridge service on the link
 * BridgeOrder makes for session 0, "0," + hex port, so an answer goes back to the server as a
 * BRIDGE_DATAPACKET of session 0. PORT is required.
 */
public class ServerBridgeOrder extends Order
{
    private int     port;
    private byte[]  data;

    public ServerBridgeOrder(c5277_instance l_root_inst, wObject l_wobj) throws Exception
    {
        super(l_root_inst, null, EControllerOrderType.SERVER_BRIDGE, l_wobj);
        port = l_wobj.get(wDict.PORT).getInteger();
        if(l_wobj.contains(wDict.DATA))
        {
            // DATA is optional. Without it data stays null and DATA is left out of the reply.
            data = l_wobj.get(wDict.DATA).getBytes();
        }
    }

    @Override
    public void exec()
    {
        try
        {
            // A target that is not a service, or a disabled one, is ignored without a reply.
            if(item instanceof Service && !((Service)item).is_disabled())
            {
                // A service whose instance is not a bridge throws here, and that is caught and
                // logged below.
                BridgeServiceInstance bsi = (BridgeServiceInstance)((Service)item).get_instance();
                if(null != bsi)
                {
                    // The link name is the session then the hex port, e.g. port 8080 gives
                    // "0,1f90".
                    bsi.send("0," + Integer.toHexString(port), data);
                }
            }
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
        }
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = super.get_wobjs();
        w_result.add(new wNumber(wDict.PORT, port));
        if(null != data)
        {
            w_result.add(new wBytes(wDict.DATA, data));
        }
        return w_result;
    }
}

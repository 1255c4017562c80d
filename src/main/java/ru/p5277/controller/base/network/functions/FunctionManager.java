/*
 * Turns a request packet into a reply packet through Function.get and parse, and every reply it
 * returns carries the request's serial number. An exception becomes FAULT, and a missing handler
 * or a null from parse becomes UNSUPPORTED.
 */
package ru.p5277.controller.base.network.functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.network.Connector;
import ru.pp.w5277c.wprot.wPacket;

public class FunctionManager
{
    public static wPacket exec(c5277_instance l_root_inst, wPacket l_reqv_packet, Connector l_connector)
    {
        wPacket resp_packet = null;
        
        try
        {
            Function function = Function.get(l_root_inst, l_reqv_packet, l_connector);
            if(null != function)
            {
                resp_packet = function.parse();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            l_root_inst.log(ELogType.ERR, ex);
            // Exceptions from both get and parse end up here; the stack trace goes to stderr and
            // the log before the FAULT reply is built.
            resp_packet = new wPacket(EProtocolCode.FAULT);
        }
        
        if(null == resp_packet)
        {
            resp_packet = new wPacket(EProtocolCode.UNSUPPORTED);
        }
        
        // Copies the request's serial number onto whichever reply was chosen, so the reply can be
        // matched to its request.
        resp_packet.set_sn(l_reqv_packet.get_sn());
        
        return resp_packet;

    }
}

/*
 * Base for request handlers: each holds the instance, the request packet and the connector the
 * request came on, and parse builds the reply packet. get maps the packet's code to a subclass.
 * Only CNTR_INFORM is mapped, to Inform; any other code is logged and gives null, which
 * FunctionManager turns into an UNSUPPORTED reply.
 */
package ru.p5277.controller.base.network.functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.network.Connector;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Function 
{
    protected c5277_instance root_inst;
    protected wPacket reqv_packet;
    protected Connector receiver;
    
    //--------------------------------------------------------------------------
    public static Function get(c5277_instance l_root_inst, wPacket l_reqv_packet, Connector l_connector) 
    {
        switch(EProtocolCode.fromId(l_reqv_packet.get_code()))
        {
            case CNTR_INFORM: return new Inform(l_root_inst, l_reqv_packet, l_connector);
            // The code is masked with 0xffff so it is logged as an unsigned 16-bit value; for
            // example -1 is logged as 65535.
            default: l_root_inst.log(ELogType.ERR, "Not supported request code: " + Integer.toString(l_reqv_packet.get_code() & 0xffff));
        }
        return null;

    }
    
    //--------------------------------------------------------------------------
    public Function(c5277_instance l_root_inst, wPacket l_reqv_packet, Connector l_receiver)
    {
        root_inst = l_root_inst;
        reqv_packet = l_reqv_packet;
        receiver = l_receiver;
    }
    
    //--------------------------------------------------------------------------
    public abstract wPacket parse() throws Exception;
}

/*
 * Sends the loaded project back to a logged-in client as a wire object. With no project loaded,
 * the lookup throws, and that is logged and answered FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalProjectRead extends Function {
    public LocalProjectRead(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        super(l_root_inst, l_reqv_packet, l_remote_addr);
    }
    @Override
    public wPacket parse() throws Exception {
        if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
        wPacket resp_packet = new wPacket(EProtocolCode.UNSUPPORTED);
        try {
            resp_packet = new wPacket(EProtocolCode.OK);
            // If get_wobjs throws, the catch replaces this OK packet, so OK goes out only with the
            // project in it.
            resp_packet.get_body().add(root_inst.get_config().get_project().get_wobjs(false, false));
        }
        catch(Exception ex) {
            root_inst.log(ELogType.ERR, ex);
            resp_packet = new wPacket(EProtocolCode.FAULT);
        }
        return resp_packet;
    }
}

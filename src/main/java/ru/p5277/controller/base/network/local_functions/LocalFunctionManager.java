/*
 * Single entry point that runs one request through Function.get and parse and turns the outcome
 * into a reply packet.
 */
package ru.p5277.controller.base.network.local_functions;

import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalFunctionManager {
    public static wPacket exec(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        wPacket resp_packet=null;
        try {
            Function function = Function.get(l_root_inst, l_reqv_packet, l_remote_addr);
            if(null != function) resp_packet = function.parse();
            else resp_packet = new wPacket(EProtocolCode.UNSUPPORTED);
        }
        catch (Exception ex) {ex.printStackTrace(); resp_packet = new wPacket(EProtocolCode.FAULT);}
        // The reply carries the request's serial number; a null reply, as from discovery without a
        // serial, is returned untouched.
        if(null != resp_packet) resp_packet.set_sn(l_reqv_packet.get_sn());
        return resp_packet;
    }
}

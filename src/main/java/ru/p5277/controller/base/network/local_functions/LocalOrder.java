/*
 * Runs a controller order built from the request body for a logged-in client. Order.get_order
 * picks the order. A null order is skipped and still answered OK. Any exception while building or
 * running the order is logged and answered FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wPacket;

public class LocalOrder extends Function {
    public LocalOrder(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        super(l_root_inst, l_reqv_packet, l_remote_addr);
    }
    @Override
    public wPacket parse() throws Exception {
        if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
        wPacket result = new wPacket(EProtocolCode.OK);
        try {
            Order order = Order.get_order(root_inst, reqv_packet.get_body());
            if (null != order) {
                root_inst.log("Executing " + order.toString());
                // The reply is returned only after exec comes back.
                order.exec();
            }
        }
        catch(Exception ex) {
            root_inst.log(ELogType.ERR, ex);
            result = new wPacket(EProtocolCode.FAULT);
        }
        return result;
    }
}

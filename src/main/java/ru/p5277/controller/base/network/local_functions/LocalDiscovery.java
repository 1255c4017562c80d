/*
 * Answers a discovery request with the controller's identity: serial, type, TCP port, comment,
 * start time and version. No session is needed. While no serial is configured it returns null, and
 * exec passes that null on unchanged.
 */
package ru.p5277.controller.base.network.local_functions;

import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class LocalDiscovery extends Function {

    public LocalDiscovery(c5277_instance l_root_inst, wPacket l_request_packet, SocketAddress l_remote_addr) {
        super(l_root_inst, l_request_packet, l_remote_addr);
    }

    @Override
    public wPacket parse() throws Exception {
        if(null == root_inst.get_config().get_serial()) return null;
        // RELEASED and an empty comment are used when no project or no controller is loaded.
        EControllerType type = EControllerType.RELEASED;
        String comment = "";
        if(null != root_inst.get_config().get_project() && null != root_inst.get_config().get_project().get_controller()) {
            type = root_inst.get_config().get_project().get_controller().get_type();
            comment = root_inst.get_config().get_project().get_controller().get_comment();
        }
        wPacket resp_packet = new wPacket(EProtocolCode.OK);
        resp_packet.get_body().add(new wNumber(wDict.SERIAL, root_inst.get_config().get_serial()));
        resp_packet.get_body().add(new wNumber(wDict.TYPE_ID, type.get_id()));
        resp_packet.get_body().add(new wNumber(wDict.PORT, root_inst.get_tcp_server().get_port()));
        resp_packet.get_body().add(new wString(wDict.COMMENT, comment));
        resp_packet.get_body().add(new wNumber(wDict.START, root_inst.get_start_timestamp()));
        resp_packet.get_body().add(new wString(wDict.VERSION, c5277_instance.VERSION));
        // The key is sent only for the RELEASED type, which includes the case with no project at
        // all.
        if(EControllerType.RELEASED == type) resp_packet.get_body().add(new wString(wDict.KEY, root_inst.get_config().get_key()));
        return resp_packet;
    }
}

/*
 * Answers a local request for one scenario group. After the session check it looks up the ID from
 * the request body and returns the group's own wire form inside an OK packet, or ABSENT when the
 * map has no such id.
 */
package ru.p5277.controller.base.network.local_functions;

import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupGet extends Function {
    public LocalScenarioGroupGet(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        super(l_root_inst, l_reqv_packet, l_remote_addr);
    }

    @Override
    public wPacket parse() throws Exception {
        if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
        long group_id = reqv_packet.get_body().get(wDict.ID).getLong();
        ScenarioGroup sg = root_inst.get_config().get_scenarios_block().get_scenario_groups().get(group_id);
        if(null == sg) return new wPacket(EProtocolCode.ABSENT);
        wPacket resp_packet = new wPacket(EProtocolCode.OK);
        // The group's full object is sent unchanged. The headers request sends only id, location
        // and name.
        resp_packet.get_body().add(sg.get_wobjs());
        return resp_packet;
    }
}

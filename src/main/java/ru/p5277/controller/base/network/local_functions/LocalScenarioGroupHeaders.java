/*
 * Lists every scenario group of the configuration in one OK packet holding a SCENARIO_GROUPS
 * array. For each group it gives only the id, the location id and the name when one is set.
 * Without a session it answers INVALID_SESSION.
 */
package ru.p5277.controller.base.network.local_functions;

import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class LocalScenarioGroupHeaders extends Function {
    public LocalScenarioGroupHeaders(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        super(l_root_inst, l_reqv_packet, l_remote_addr);
    }

    @Override
    public wPacket parse() throws Exception {
        if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
        wPacket resp_packet = new wPacket(EProtocolCode.OK);
        wArray w_groups = new wArray(wDict.SCENARIO_GROUPS);
        // The array follows the iteration order of the map's values(). A configuration without
        // groups yields an empty array, still answered with OK.
        for(ScenarioGroup sg: root_inst.get_config().get_scenarios_block().get_scenario_groups().values()) {
            wObject w_group = new wObject(wDict.SCENARIO_GROUP);
            w_group.add(new wNumber(wDict.ID, sg.get_id()));
            w_group.add(new wNumber(wDict.LOCATION_ID, sg.get_location_id()));
            // NAME is left out rather than sent as null when a group has none, so readers of this
            // reply must treat it as optional.
            if(null != sg.get_name()) w_group.add(new wString(wDict.NAME, sg.get_name()));
            w_groups.add(w_group);
        }
        resp_packet.get_body().add(w_groups);
        return resp_packet;
    }
}

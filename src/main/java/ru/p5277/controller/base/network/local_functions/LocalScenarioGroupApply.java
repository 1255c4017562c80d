/*
 * Stores a scenario group sent by a logged-in client in the configuration's scenarios block. The
 * group is parsed from SCENARIO_GROUP. Its location must exist and be enabled, else the reply is
 * ABSENT. A group equal to the stored one with the same id gives SENSELESS and changes nothing. A
 * new or changed group replaces the stored one, and the block is marked locally modified. Errors,
 * including a missing project, become FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupApply extends Function {
    public LocalScenarioGroupApply(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        super(l_root_inst, l_reqv_packet, l_remote_addr);
    }

    @Override
    public wPacket parse() throws Exception {
        wPacket resp_packet = new wPacket(EProtocolCode.UNSUPPORTED);
        if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
        try {
            ScenariosBlock sc_block = root_inst.get_config().get_scenarios_block();
            ScenarioGroup new_sg = new ScenarioGroup(root_inst, reqv_packet.get_body().get(wDict.SCENARIO_GROUP));
            Location location = root_inst.get_config().get_project().get_locations().get(new_sg.get_location_id());
            if(null == location || location.is_disabled()) resp_packet = new wPacket(EProtocolCode.ABSENT);
            else {
                // The comparison is against whatever the map holds for this id, which is null for
                // a new id.
                if(!new_sg.equals(sc_block.get_scenario_groups().get(new_sg.get_id()))) {
                    sc_block.get_scenario_groups().put(new_sg.get_id(), new_sg);
                    // locally_modified follows the put, so it already sees the map with the new
                    // group in it.
                    sc_block.locally_modified();
                    resp_packet = new wPacket(EProtocolCode.OK);
                }
                else resp_packet = new wPacket(EProtocolCode.SENSELESS);
            }
        }
        catch(Exception ex) {
            root_inst.log(ELogType.ERR, ex);
            resp_packet = new wPacket(EProtocolCode.FAULT);
        }
        return resp_packet;
    }
}

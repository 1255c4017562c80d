/*
 * Replaces the controller's project with one sent by a logged-in client and saves the
 * configuration. The new project is stamped, then takes its license from the old project if there
 * is one, then is installed and saved. Any failure along the way is logged and answered FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalProjectApply extends Function {

    public LocalProjectApply(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        super(l_root_inst, l_reqv_packet, l_remote_addr);
    }

    @Override
    public wPacket parse() throws Exception {
        wPacket resp_packet = new wPacket(EProtocolCode.UNSUPPORTED);
        if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
        try {
            wObject w_project = reqv_packet.get_body().get(wDict.PROJECT);
            // The timestamp is the current time negated, e.g. 1000 ms becomes -1000. It is set
            // before the Project is built, so new_project.get_timestamp() reads it.
            w_project.put(new wNumber(wDict.TIMESTAMP, System.currentTimeMillis() * -1L));
            Project new_project = new Project(root_inst, w_project);
            Project old_project = root_inst.get_config().get_project();
            if(null != old_project) {
                // The updated license goes on the new controller before set_project, so the saved
                // project already holds it.
                byte[] license = root_inst.get_config().update_license(old_project.get_controller().get_license(), old_project.get_timestamp(), new_project.get_timestamp());
                new_project.get_controller().set_license(license);
            }
            root_inst.get_config().set_project(new_project);
            // set_project runs first, so if save throws, the new project is already in use while
            // the reply is FAULT.
            root_inst.get_config().save();
            resp_packet = new wPacket(EProtocolCode.OK);
        }
        catch(Exception ex) {
            root_inst.log(ELogType.ERR, ex);
            resp_packet = new wPacket(EProtocolCode.FAULT);
        }
        return resp_packet;
    }
}

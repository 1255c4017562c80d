/*
 * Queues a client command for one device of one location, or cancels queued commands on one
 * channel. It needs a live session and looks the device up by the location and device ids in the
 * request. It answers ABSENT when the location or device is missing or the device is disabled. A
 * device with vendor id 0 and device id 1 is handled apart: its EXECUTE commands go to the
 * scenario dispatcher, and cancels for it are ignored.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.commands.Command;
import ru.pp.w5277c.wprot.wPacket;

public class LocalCommand extends Function {
    public LocalCommand(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        super(l_root_inst, l_reqv_packet, l_remote_addr);
    }

    @Override
    public wPacket parse() throws Exception {
        wPacket resp_packet=null;
        if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
        long location_id = reqv_packet.get_body().get(wDict.LOCATION_ID).getLong();
        ECommandType ect = ECommandType.fromInt(reqv_packet.get_body().get(wDict.TYPE_ID).getInteger());
        long device_id = reqv_packet.get_body().get(wDict.DEVICE_ID).getLong();
        int channel_num = reqv_packet.get_body().get(wDict.NUM).getInteger();
        byte[] param = Utils.parseHexBinary(reqv_packet.get_body().get(wDict.PARAM).getString());
        Location location = root_inst.get_config().get_project().get_locations().get(location_id);
        if(null != location) {
            Device device = location.get_devices().get(device_id);
            if(null != device && device.get_enabled()) {
                // For the vendor 0 / device 1 device a cancel does nothing, yet the reply below is
                // still OK.
                if(ECommandType.CANCEL == ect) {
                    if(0 != device.get_vendor_id() || 1 != device.get_device_id()) {
                        device.get_commands_container().cancel(channel_num);
                    }
                }
                else {
                    // The command is marked as coming from a client and stamped with the current
                    // time in milliseconds.
                    Command command = new Command(root_inst, ECommandSource.CLIENT, ect, device_id, channel_num, param, System.currentTimeMillis());
                    if(0 == device.get_vendor_id() && 1 == device.get_device_id() && ECommandType.EXECUTE == command.get_type()) {
                        root_inst.get_scenario_dispatcher().add_command(command);
                    }
                    else {
                        device.get_commands_container().add(command);
                        // The inquiry request comes after add, so the command is already in the
                        // container when the device is prompted.
                        device.inquiry_request(false);
                    }
                }
                // OK means the command was accepted or the cancel was passed on, not that anything
                // has run yet.
                resp_packet = new wPacket(EProtocolCode.OK);
            }
            else resp_packet = new wPacket(EProtocolCode.ABSENT);
        }
        else resp_packet = new wPacket(EProtocolCode.ABSENT);
        return resp_packet;
    }
}

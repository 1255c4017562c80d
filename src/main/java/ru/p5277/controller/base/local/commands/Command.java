/*
 * Holds one device-channel command, built either from a server protocol object or directly from
 * its parts, and exposes its fields read-only to the code that queues and runs it. The server
 * constructor fills defaults for absent optional keys, and both constructors turn an absent or
 * null parameter into an empty array rather than keeping null.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;

/**
 * A command to a device channel: TYPE_ID, DEVICE_ID (project item id; absent in the server's
 * commands, which come inside their device), NUM (channel), PARAM (hex string), TIMESTAMP.
 */
public class Command
{
    private ECommandSource source;
    private ECommandType type;
    private long device_id;
    private int num;
    private byte[] param;
    private long timestamp;

    /**
     * A command from the server.
     */
    public Command(c5277_instance l_root_inst, wObject l_wobj) throws Exception
    {
        source = ECommandSource.SERVER;
        // TYPE_ID and NUM are read without a contains check, so a server object has to carry both.
        type = ECommandType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        device_id = l_wobj.contains(wDict.DEVICE_ID) ? l_wobj.get(wDict.DEVICE_ID).getLong() : 0;
        num = l_wobj.get(wDict.NUM).getInteger();
        param = l_wobj.contains(wDict.PARAM) ? Utils.parseHexBinary(l_wobj.get(wDict.PARAM).getString()) : new byte[0];
        // Without TIMESTAMP the command is stamped with the local clock at the moment it is
        // parsed.
        timestamp = l_wobj.contains(wDict.TIMESTAMP) ? l_wobj.get(wDict.TIMESTAMP).getLong() : System.currentTimeMillis();
    }

    public Command(c5277_instance l_root_inst, ECommandSource l_source, ECommandType l_type, long l_device_id, int l_num, byte[] l_param, long l_timestamp)
    {
        source = l_source;
        type = l_type;
        device_id = l_device_id;
        num = l_num;
        param = null == l_param ? new byte[0] : l_param;
        timestamp = l_timestamp;
    }

    public ECommandType get_type()
    {
        return type;
    }

    public long get_device_id()
    {
        return device_id;
    }

    public int get_num()
    {
        return num;
    }

    public byte[] get_param()
    {
        return param;
    }

    public long get_timestamp()
    {
        return timestamp;
    }

    @Override
    public String toString()
    {
        // The param is printed as hex, the same form PARAM arrives in from the server.
        return "Command " + type + " " + source + " device:" + device_id + " ch:" + num + " param:" + Utils.printHexBinary(param);
    }
}

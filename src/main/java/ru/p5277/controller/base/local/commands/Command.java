// PLACEHOLDER
package ru.p5277.controller.base.local.commands;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;
public class Command {
 public Command(c5277_instance l_root_inst, wObject l_wobj) throws Exception {}
 public Command(c5277_instance l_root_inst, ECommandSource l_src, ECommandType l_type, long l_device_id, int l_num, byte[] l_param, long l_ts) {}
 public long get_device_id() { return 0; }
 public int get_num() { return 0; }
 public byte[] get_param() { return null; }
 public long get_timestamp() { return 0; }
 public ECommandType get_type() { return null; }
}

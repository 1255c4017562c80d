// PLACEHOLDER
package ru.p5277.controller.base.local;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;
import java.util.LinkedList;
import java.util.Map;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandsContainer;
import ru.p5277.controller.base.local.orders.Order;
public class Device extends ProjectItem {
 public boolean get_enabled() { return false; }
 public int get_vendor_id() { return 0; }
 public int get_device_id() { return 0; }
 public void add_command(Command l_c) {}
 public void add_commands(LinkedList<Command> l_c) {}
 public CommandsContainer get_commands_container() { return null; }
 public void inquiry_request(boolean l_b) {}
 public void add_order(Order l_o) {}
 public Map<Integer,byte[]> get_values() { return null; }
 public Location get_location() { return null; }
 public EProcResult fw_update(byte[] l_data, byte[] l_crc, Instance.ProgressHandler l_h) throws Exception { return null; }
}

// PLACEHOLDER
package ru.p5277.controller.base.local.scenarios.informs;
import c5277_interfaces.scenarios.info.messages.Message;
import java.util.LinkedList;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;
public class InformMessage {
 public InformMessage(c5277_instance l_root_inst, long a, long b, long c, long d) {}
 public InformMessage(c5277_instance l_root_inst, long a, long b, long c, long d, LinkedList<Message> l_m) {}
 public void add_measure(Integer l_mid, String l_v) {}
 public wObject get_wobjs() throws Exception { return null; }
}

// PLACEHOLDER
package ru.p5277.controller.base.network.local_functions;
import java.net.SocketAddress;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;
public class LocalScenarioGroupDel extends Function {
 public LocalScenarioGroupDel(c5277_instance l_root_inst, wPacket l_p, SocketAddress l_a) { super(l_root_inst, l_p, l_a); }
 @Override public wPacket parse() throws Exception { return null; }
}

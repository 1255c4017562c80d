// PLACEHOLDER
package ru.p5277.controller.base;
import ru.p5277.common.EContentType;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.network.Client;
public class Communicator {
 public Communicator(c5277_instance l_root_inst) {}
 public void start(Client l_client) {}
 public void shutdown() {}
 public EState get_state() { return null; }
 public void set_state(EState l_state) {}
 public void add_order(Order l_order) {}
 public void force() {}
 public void add_inform_message(InformMessage l_im) {}
 public void set_server_project_timestamp(long l_ts) {}
 public void set_server_scenarios_timestamp(long l_ts) {}
 public void remove_downaloder(EContentType l_ect) {}
 public void download(EContentType l_ect) {}
 public Client get_client() { return null; }
 public Session get_session() { return null; }
}

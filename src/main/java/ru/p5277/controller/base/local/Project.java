// PLACEHOLDER
package ru.p5277.controller.base.local;
import java.util.Collection;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;
public class Project {
 public Project(c5277_instance l_root_inst, wObject l_wobj) throws Exception {}
 public Long get_timestamp() { return null; }
 public Controller get_controller() { return null; }
 public ProjectItemsContainer<Device> get_devices() { return null; }
 public ProjectItemsContainer<Service> get_services() { return null; }
 public ProjectItemsContainer<Gateway> get_gateways() { return null; }
 public ProjectItemsContainer<Location> get_locations() { return null; }
 public Collection<User> get_users() { return null; }
 public wObject get_wobjs(boolean l_a, boolean l_b) throws Exception { return null; }
 public void disable() {}
}

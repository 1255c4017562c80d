// PLACEHOLDER
package ru.p5277.controller.base.local;
import ru.pp.w5277c.wprot.wObject;
public class Location extends ProjectItem {
 public Project get_project() { return null; }
 public boolean is_disabled() { return false; }
 public ProjectItemsContainer<Device> get_devices() { return null; }
 public wObject get_wobjs() throws Exception { return null; }
 public wObject get_data_wobjs() throws Exception { return null; }
}

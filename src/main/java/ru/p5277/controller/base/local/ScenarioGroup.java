// PLACEHOLDER
package ru.p5277.controller.base.local;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;
public class ScenarioGroup extends ProjectItem {
 public ScenarioGroup(c5277_instance l_root_inst, wObject l_wobj) throws Exception {}
 public long get_location_id() { return 0; }
 public ProjectItemsContainer<Scenario> get_scenarios() { return null; }
 public wObject get_wobjs() throws Exception { return null; }
}

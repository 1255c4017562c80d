// PLACEHOLDER
package ru.p5277.controller.base.local;
import java.util.HashMap;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;
public class ScenariosBlock {
 public ScenariosBlock(c5277_instance l_root_inst) {}
 public ScenariosBlock(c5277_instance l_root_inst, wObject l_wobj) throws Exception {}
 public Long get_timestamp() { return null; }
 public HashMap<Long,ScenarioGroup> get_scenario_groups() { return null; }
 public void locally_modified() {}
 public wObject get_wobjs() throws Exception { return null; }
}

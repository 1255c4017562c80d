// PLACEHOLDER
package ru.p5277.controller.base.local.scenarios.controls;
import java.util.Calendar;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
public class ShellExecControl extends SRControl {
 public ShellExecControl(c5277_instance l_root_inst, Scenario l_s, ScenarioParam l_p) { super(l_root_inst, l_p); }
 @Override public boolean order(c5277_instance l_root_inst, Calendar l_c, StringBuilder l_sb) { return false; }
}

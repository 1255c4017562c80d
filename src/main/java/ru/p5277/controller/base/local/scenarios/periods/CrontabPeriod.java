// PLACEHOLDER
package ru.p5277.controller.base.local.scenarios.periods;
import java.text.ParseException;
import java.util.Calendar;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
public class CrontabPeriod extends SRPeriod {
 public CrontabPeriod(c5277_instance l_root_inst, ScenarioParam l_p) throws ParseException { super(l_root_inst, l_p); }
 @Override public boolean is_allowed(Calendar l_c) { return false; }
}

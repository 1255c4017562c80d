// PLACEHOLDER
package ru.p5277.controller.base.local.scenarios.factors;
import java.text.ParseException;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
public class BlockerFactor extends SExternalFactor {
 public BlockerFactor(c5277_instance l_root_inst, ScenarioParam l_p) throws ParseException { super(l_root_inst, l_p); }
}

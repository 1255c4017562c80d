// PLACEHOLDER
package ru.p5277.controller.base.local;
import java.util.Collection;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
public class Scenario extends ProjectItem {
 public Collection<ScenarioRule> get_rules_by_group(EScenarioGroup l_g) { return null; }
}

// PLACEHOLDER
package ru.p5277.controller.base.local;
import ru.p5277.controller.base.enums.EScenarioParamType;
public class ScenarioParam extends ProjectItem {
 public EScenarioParamType get_type() { return null; }
 public String get_value() { return null; }
}

// PLACEHOLDER
package ru.p5277.controller.base.local.scenarios.conditions;
public class MeasureReasonItem {
 public String get_last_value_str() { return null; }
}

package ru.p5277.controller.base.enums;

/**
 * The kind of rule a scenario parameter gives: when it may run, what blocks it, what it does,
 * whom it informs.
 */
public enum EScenarioGroup
{
    /**
     * A constant added here would fall into the default (SRInform) branch of Scenario.get_rule.
     */
    PERIOD, FACTOR, CONTROL, INFORM;
}

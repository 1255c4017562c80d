/*
 * Scenario parameter types, each with a fixed numeric id and the rule group it belongs to;
 * Scenario uses the group to choose which rule factory parses a parameter.
 */
package ru.p5277.controller.base.enums;

/**
 * Type of a scenario parameter (wDict.TYPE_ID of a parameter); each type belongs to one group.
 */
public enum EScenarioParamType
{
    ALWAYS_PERIOD(0, EScenarioGroup.PERIOD),
    SIMPLE_PERIOD(1, EScenarioGroup.PERIOD),
    CRONTAB_PERIOD(2, EScenarioGroup.PERIOD),
    NO_FACTOR(3, EScenarioGroup.FACTOR),
    BLOCKER_FACTOR(4, EScenarioGroup.FACTOR),
    NO_CONTROL(5, EScenarioGroup.CONTROL),
    DEVICES_CONTROL(6, EScenarioGroup.CONTROL),
    SCENARIOS_EXEC_CONTROL(7, EScenarioGroup.CONTROL),
    SCENARIOS_STOP_CONTROL(8, EScenarioGroup.CONTROL),
    SHELL_EXEC_CONTROL(9, EScenarioGroup.CONTROL),
    EXTERNAL_SCENARIO_EXEC(10, EScenarioGroup.CONTROL),
    NOBODY_INFORM(11, EScenarioGroup.INFORM),
    ONLY_ME_INFORM(12, EScenarioGroup.INFORM),
    EVERYBODY_INFORM(13, EScenarioGroup.INFORM),
    GROUP_INFORM(14, EScenarioGroup.INFORM),
    SCRIPT_INFORM(15, EScenarioGroup.INFORM);

    /**
     * The wire id is stored apart from the ordinal, so the position of a constant in the list does
     * not decide its id.
     */
    private final int id;
    private final EScenarioGroup group;

    EScenarioParamType(int l_id, EScenarioGroup l_group)
    {
        id = l_id;
        group = l_group;
    }

    public int get_id()
    {
        return id;
    }

    public EScenarioGroup get_group()
    {
        return group;
    }

    /**
     * Scans all constants for one whose id equals the given one. An id outside 0..15 throws
     * IllegalArgumentException, so a ScenarioParam with such a TYPE_ID cannot be built.
     */
    public static EScenarioParamType fromInt(int l_id)
    {
        for(EScenarioParamType type : values())
        {
            if(type.id == l_id)
            {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown scenario parameter type:" + l_id);
    }
}

/*
 * Parses a comma-separated list of scenario ids when the rule is built. Each order() call asks the
 * scenario dispatcher to run them in list order, appending one tag per id, and always returns
 * true.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;
import java.util.LinkedList;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * Asks the dispatcher to run the scenarios whose ids the value lists, separated by ",".
 */
public class ScenariosExecControl extends SRControl
{
    private LinkedList<Long> scenario_ids = new LinkedList<>();

    public ScenariosExecControl(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);

        // Unlike the device control, empty items are not skipped here: a trailing "," or a blank
        // value makes parseLong throw while the rule is built. Duplicate ids are kept and run once
        // per occurrence.
        for (String part : l_param.get_value().split(","))
            scenario_ids.add(Long.parseLong(part.trim()));
    }

    @Override
    public boolean order(c5277_instance l_root_inst, Calendar l_calendar, StringBuilder l_sb)
    {
        for (Long scenario_id : scenario_ids)
        {
            l_root_inst.get_scenario_dispatcher().exec_scenario(scenario_id);
            l_sb.append("[exec ").append(scenario_id).append(']');
        }
        return true;
    }
}

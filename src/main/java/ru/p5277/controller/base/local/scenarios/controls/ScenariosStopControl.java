/*
 * Stops other scenarios by id. The constructor parses the parameter value as a comma-separated
 * list of scenario ids. The ProjectItemsContainer overload of order looks up each id and calls
 * inform_stop on every INFORM-group rule of each scenario it finds. It can also write the stopped
 * scenarios into the caller's builder when scenario logging is on.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.ProjectItemsContainer;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;

public class ScenariosStopControl extends SRControl
{
    /**
     * Ids parsed from the parameter value; because this is a set, an id listed twice is stopped
     * only once.
     */
    private HashSet<Long> scenario_ids = new HashSet<>();
    private Scenario scenario;

    public ScenariosStopControl(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);

        scenario = l_scenario;

        // A part that is not a number ends parsing at that point: ids parsed before it are kept,
        // the rest are dropped, and the exception is only printed. For "3,x,5" only 3 is kept, and
        // an empty value yields no ids.
        try
        {
            String[] scenarios_parts = param.get_value().split(",");

            for (String scenario_part : scenarios_parts)
                scenario_ids.add(Long.parseLong(scenario_part));
        }
        catch(Exception ex)
        { ex.printStackTrace(); }
    }

    public boolean validate(ScenarioParam l_param)
    {
        return true;
    }

    public void order(c5277_instance l_root_inst, ProjectItemsContainer<Scenario> l_scenarios, StringBuilder l_sb)
    {
        if (!scenario_ids.isEmpty())
        {
            for (Long scenario_id : scenario_ids)
            {
                // An id with no matching scenario in the container is skipped without a log entry.
                Scenario scenario = l_scenarios.get(scenario_id);

                if (null != scenario)
                {
                    if (l_root_inst.is_scenarios_logging()) { l_sb.append(scenario.toString()); l_sb.append(","); }
                    for (ScenarioRule inform : scenario.get_rules_by_group(EScenarioGroup.INFORM))
                        ((SRInform)inform).inform_stop(scenario);
                }
            }

            // drop the trailing separator only if one was appended
            if (0 < l_sb.length() && ',' == l_sb.charAt(l_sb.length() - 1))
                l_sb.deleteCharAt(l_sb.length() - 1);
        }
    }

    @Override
    public boolean order(c5277_instance l_root_inst, Calendar l_calendar, StringBuilder l_sb)
    { throw new UnsupportedOperationException("Not supported yet."); }
}

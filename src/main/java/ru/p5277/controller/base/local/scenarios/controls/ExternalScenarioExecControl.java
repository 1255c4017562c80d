/*
 * Parses the target scenario id once, when the rule is built. Each order() call builds a wire
 * object holding the external-exec order type and that id, queues it on the communicator as a
 * ScenarioExecOrder, forces the communicator and tags the buffer.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import c5277_interfaces.enums.ELogType;

import java.util.Calendar;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.orders.ScenarioExecOrder;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Asks the server to run the scenario whose id is the value (a scenario of another controller),
 * through an EXTERNAL_SCENARIO_EXEC order.
 */
public class ExternalScenarioExecControl extends SRControl
{
    private long scenario_id;

    public ExternalScenarioExecControl(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);

        // parseLong throws NumberFormatException on a non-numeric value, so a bad rule fails when
        // it is constructed rather than when it runs.
        scenario_id = Long.parseLong(l_param.get_value().trim());
    }

    @Override
    public boolean order(c5277_instance l_root_inst, Calendar l_calendar, StringBuilder l_sb)
    {
        // Any exception from building or queueing the order is logged and turned into false. The
        // scenario run then sees a failed control instead of an exception.
        try
        {
            wObject w_order = new wObject();
            w_order.add(new wNumber(wDict.TYPE_ID, EControllerOrderType.EXTERNAL_SCENARIO_EXEC.get_id()));
            w_order.add(new wNumber(wDict.ID, scenario_id));

            l_root_inst.get_communicator().add_order(
                    new ScenarioExecOrder(l_root_inst, EControllerOrderType.EXTERNAL_SCENARIO_EXEC, w_order));
            l_root_inst.get_communicator().force();
            // The tag is appended only after both communicator calls have returned without
            // throwing.
            l_sb.append("[external ").append(scenario_id).append(']');
            return true;
        }
        catch (Exception ex)
        {
            l_root_inst.log(ELogType.ERR, "ExternalScenarioExecControl", ex);
            return false;
        }
    }
}

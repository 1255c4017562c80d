/*
 * Carries a scenario id from the protocol object to the scenario dispatcher. exec only marks the
 * scenario as asked, and the dispatcher's next pass runs it if its periods and blockers allow.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Runs the scenario named by ID (required) through the scenario dispatcher.
 */
public class ScenarioExecOrder extends Order
{
    private long scenario_id;

    public ScenarioExecOrder(c5277_instance l_root_inst, EControllerOrderType l_type, wObject l_wobj) throws Exception
    {
        super(l_root_inst, null, l_type, l_wobj);
        scenario_id = l_wobj.get(wDict.ID).getLong();
    }

    @Override
    public void exec()
    {
        // No result is reported back here; the run happens later on the dispatcher's thread.
        root_inst.get_scenario_dispatcher().exec_scenario(scenario_id);
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = super.get_wobjs();
        w_result.add(new wNumber(wDict.ID, scenario_id));
        return w_result;
    }
}

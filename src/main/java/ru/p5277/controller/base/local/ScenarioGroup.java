/*
 * Holds the scenario group of one location. It reads the location id, builds a Scenario for each
 * SCENARIOS entry, and writes them back under the SCENARIO_GROUP key.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * A group of scenarios of one location (wDict.SCENARIO_GROUP): ID, LOCATION_ID, NAME, SCENARIOS.
 */
public class ScenarioGroup extends ProjectItem
{
    private long location_id;
    private final ProjectItemsContainer<Scenario> scenarios = new ProjectItemsContainer<>();

    public ScenarioGroup(c5277_instance l_root_inst, wObject l_wobj) throws Exception
    {
        super(l_root_inst, l_wobj);
        // Unlike NAME, LOCATION_ID must be present, or need throws IllegalArgumentException.
        location_id = need(l_wobj, wDict.LOCATION_ID).getLong();
        for(wObject w_scenario : Project.items(l_wobj, wDict.SCENARIOS))
        {
            // A scenario with an id already present replaces the earlier one.
            scenarios.put(new Scenario(root_inst, this, w_scenario));
        }
    }

    public long get_location_id()
    {
        return location_id;
    }

    public ProjectItemsContainer<Scenario> get_scenarios()
    {
        return scenarios;
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = new_wobjs(wDict.SCENARIO_GROUP);
        w_result.add(new wNumber(wDict.LOCATION_ID, location_id));
        w_result.add(Project.array(wDict.SCENARIOS, scenarios.values()));
        return w_result;
    }
}

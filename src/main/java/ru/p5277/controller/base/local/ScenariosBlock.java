/*
 * Holds the scenario groups keyed by group id, together with the block timestamp. A block either
 * starts empty or is read from an object, and get_wobjs writes it back in the same layout.
 * locally_modified stamps the block with a negative timestamp and saves the configuration.
 */
package ru.p5277.controller.base.local;

import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * What the controller does by itself (wDict.SCENARIOS_BLOCK): TIMESTAMP (optional; negative when
 * changed here), SCENARIO_GROUPS.
 */
public class ScenariosBlock
{
    private c5277_instance root_inst;
    private Long timestamp = null;
    /**
     * Keyed by group id in insertion order; a repeated id replaces the earlier group but keeps its
     * place.
     */
    private final LinkedHashMap<Long, ScenarioGroup> scenario_groups = new LinkedHashMap<>();

    /**
     * An empty block: no timestamp, no groups.
     */
    public ScenariosBlock(c5277_instance l_root_inst)
    {
        root_inst = l_root_inst;
    }

    public ScenariosBlock(c5277_instance l_root_inst, wObject l_wobj) throws Exception
    {
        root_inst = l_root_inst;
        if(l_wobj.contains(wDict.TIMESTAMP))
        {
            timestamp = l_wobj.get(wDict.TIMESTAMP).getLong();
        }
        for(wObject w_group : Project.items(l_wobj, wDict.SCENARIO_GROUPS))
        {
            ScenarioGroup group = new ScenarioGroup(root_inst, w_group);
            scenario_groups.put(group.get_id(), group);
        }
    }

    public Long get_timestamp()
    {
        return timestamp;
    }

    /**
     * Returns the map itself, not a copy, so changes made by callers alter the block directly and
     * show up in the next get_wobjs.
     */
    public HashMap<Long, ScenarioGroup> get_scenario_groups()
    {
        return scenario_groups;
    }

    /**
     * The block was changed here: it gets a local (negative) timestamp and is saved.
     */
    public void locally_modified() throws Exception
    {
        // Negating keeps the size of the current time, so the stored value still tells when the
        // change was made: a time t is stored as -t.
        timestamp = System.currentTimeMillis() * -1L;
        // The timestamp is set before saving, so any save that writes this block already sees it.
        // If save throws, the new timestamp stays.
        root_inst.get_config().save();
    }

    public wObject get_wobjs() throws Exception
    {
        wObject w_result = new wObject(wDict.SCENARIOS_BLOCK);
        if(null != timestamp)
        {
            w_result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        }
        wArray w_groups = new wArray(wDict.SCENARIO_GROUPS);
        for(ScenarioGroup group : scenario_groups.values())
        {
            w_groups.add(group.get_wobjs());
        }
        w_result.add(w_groups);
        return w_result;
    }
}

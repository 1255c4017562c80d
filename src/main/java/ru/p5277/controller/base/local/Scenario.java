/*
 * Builds a scenario from its parameters and sorts the rules they give into one list per group;
 * other code reads these lists through get_rules_by_group. Every parameter is kept whether or not
 * its rule was built, so get_wobjs writes back all parameters as they were received.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ELogType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.controls.SRControl;
import ru.p5277.controller.base.local.scenarios.factors.SExternalFactor;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;
import ru.p5277.controller.base.local.scenarios.periods.SRPeriod;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;

/**
 * A scenario of a group: ID, NAME, PARAMS. Each parameter gives a rule of its type's group; "no
 * rule" types (ALWAYS_PERIOD, NO_FACTOR, ...) give none, and a parameter whose value does not
 * parse is logged and left out.
 */
public class Scenario extends ProjectItem
{
    private final LinkedList<ScenarioParam> params = new LinkedList<>();
    /**
     * The constructor fills this with an empty list for every group, so get_rules_by_group never
     * returns null.
     */
    private final EnumMap<EScenarioGroup, LinkedList<ScenarioRule>> rules = new EnumMap<>(EScenarioGroup.class);

    public Scenario(c5277_instance l_root_inst, ScenarioGroup l_group, wObject l_wobj)
    {
        super(l_root_inst, l_wobj);
        for(EScenarioGroup esg : EScenarioGroup.values())
        {
            rules.put(esg, new LinkedList<ScenarioRule>());
        }
        for(wObject w_param : Project.items(l_wobj, wDict.PARAMS))
        {
            // ScenarioParam is built outside the try. A missing ID or TYPE_ID, or an unknown type
            // id, therefore throws out of the constructor instead of skipping just that parameter.
            ScenarioParam param = new ScenarioParam(w_param);
            params.add(param);
            try
            {
                ScenarioRule rule = get_rule(param);
                if(null != rule)
                {
                    // The rule goes into the list of its parameter's group; for example, a
                    // CRONTAB_PERIOD parameter goes into the PERIOD list.
                    rules.get(param.get_type().get_group()).add(rule);
                }
            }
            catch(Exception ex)
            {
                log(ELogType.ERR, param + " skipped:" + ex);
            }
        }
    }

    private ScenarioRule get_rule(ScenarioParam l_param) throws Exception
    {
        switch(l_param.get_type().get_group())
        {
            case PERIOD: return SRPeriod.get(root_inst, l_param);
            case FACTOR: return SExternalFactor.get(root_inst, l_param);
            // Only control rules are given the scenario itself.
            case CONTROL: return SRControl.get(root_inst, this, l_param);
            // INFORM is the only group left, so the default case serves it.
            default: return SRInform.get(root_inst, l_param);
        }
    }

    public Collection<ScenarioRule> get_rules_by_group(EScenarioGroup l_group)
    {
        return rules.get(l_group);
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = new_wobjs(null);
        wArray w_params = new wArray(wDict.PARAMS);
        for(ScenarioParam param : params)
        {
            w_params.add(param.get_wobjs());
        }
        w_result.add(w_params);
        return w_result;
    }
}

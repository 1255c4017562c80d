package ru.p5277.controller.base.local.scenarios;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * A rule a scenario parameter gives (period, factor, control or inform).
 */
public abstract class ScenarioRule
{
    protected c5277_instance root_inst;
    protected ScenarioParam param;

    public ScenarioRule(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        root_inst = l_root_inst;
        param = l_param;
    }

    /**
     * Forgets what the rule remembered between passes.
     */
    public abstract void reset_trigger();

    @Override
    public String toString()
    {
        // Class name and parameter id, for example "DevicesControl 12"; param must not be null
        // when this is called.
        return getClass().getSimpleName() + " " + param.get_id();
    }
}

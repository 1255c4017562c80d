/*
 * Base type for external factor rules, with a static factory that builds the concrete factor from
 * a scenario parameter's type.
 */
package ru.p5277.controller.base.local.scenarios.factors;

import java.text.ParseException;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SExternalFactor extends ScenarioRule
{
    public SExternalFactor(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);
    }

    /**
     * NO_FACTOR yields null, BLOCKER_FACTOR yields a BlockerFactor, and any other type throws
     * UnsupportedOperationException; ParseException is declared so that building the factor may
     * pass it on.
     */
    public static SExternalFactor get(c5277_instance l_root_inst, ScenarioParam l_sp) throws ParseException
    {
        switch (l_sp.get_type())
        {
            case NO_FACTOR: return null;
            case BLOCKER_FACTOR: return new BlockerFactor(l_root_inst, l_sp);
            default: throw new UnsupportedOperationException();
        }
    }

    @Override
    public void reset_trigger() { }
}

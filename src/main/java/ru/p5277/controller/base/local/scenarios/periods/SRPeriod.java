/*
 * Base type for period rules, which decide through is_allowed whether a scenario may run at a
 * given calendar time; the factory builds a simple or crontab period from the parameter type.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SRPeriod extends ScenarioRule
{
    public SRPeriod(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);
    }

    public static SRPeriod get(c5277_instance l_root_inst, ScenarioParam l_sp) throws ParseException
    {
        switch (l_sp.get_type())
        {
            // ALWAYS_PERIOD has no period object and yields null; any type not listed throws
            // UnsupportedOperationException.
            case ALWAYS_PERIOD: return null;
            case SIMPLE_PERIOD: return new SimplePeriod(l_root_inst, l_sp);
            case CRONTAB_PERIOD: return new CrontabPeriod(l_root_inst, l_sp);
            default: throw new UnsupportedOperationException();
        }
    }

    public abstract boolean is_allowed(Calendar l_calendar);

    @Override
    public void reset_trigger() { }
}

/*
 * Parses two local-time moments once, when the rule is built. is_blocked then checks whether a
 * calendar instant lies in the half-open range between them.
 */
package ru.p5277.controller.base.local.scenarios.factors;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * Blocks its scenario from the first moment to the second one (not included), given as
 * "yyyy-MM-dd HH:mm,yyyy-MM-dd HH:mm" in local time.
 */
public class BlockerFactor extends SExternalFactor
{
    private long from;
    private long to;

    public BlockerFactor(c5277_instance l_root_inst, ScenarioParam l_param) throws ParseException
    {
        super(l_root_inst, l_param);

        String[] parts = l_param.get_value().split(",");
        // Exactly one comma is required; a value such as "a,b,c", or one without a comma, is
        // rejected.
        if (2 != parts.length) throw new ParseException("Blocker factor: " + l_param.get_value(), 0);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        format.setLenient(false);
        from = format.parse(parts[0].trim()).getTime();
        to = format.parse(parts[1].trim()).getTime();
    }

    public boolean is_blocked(Calendar l_calendar)
    {
        long now = l_calendar.getTimeInMillis();

        // With from at 10:00 and to at 12:00, 11:59 is blocked and 12:00 is not. If to is not
        // after from, no instant is blocked.
        return from <= now && now < to;
    }
}

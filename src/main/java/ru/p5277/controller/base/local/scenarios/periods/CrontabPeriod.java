/*
 * Parses a five-field cron expression into one BitSet of allowed values per field when the rule is
 * built. is_allowed then looks up the calendar's minute, hour, day of month, month and weekday in
 * those sets. Every kind of syntax or range error surfaces as ParseException from the constructor.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.util.BitSet;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * Five cron fields "m h dom mon dow" (dow 0-6, 0 = Sunday); each field takes "*", numbers, "a-b",
 * lists "a,b" and a step "/n" after "*" or "a-b". Allowed during each matching minute; all five
 * fields must match.
 */
public class CrontabPeriod extends SRPeriod
{
    /**
     * Index order is minute, hour, day of month, month, day of week. MIN and MAX give each field's
     * allowed range in the same order.
     */
    private BitSet[] fields = new BitSet[5];

    private static final int[] MIN = {0, 0, 1, 1, 0};
    private static final int[] MAX = {59, 23, 31, 12, 6};

    public CrontabPeriod(c5277_instance l_root_inst, ScenarioParam l_param) throws ParseException
    {
        super(l_root_inst, l_param);

        String[] parts = l_param.get_value().trim().split("\\s+");
        if (5 != parts.length) throw new ParseException("Crontab period: " + l_param.get_value(), 0);

        for (int i = 0; i < 5; i++)
            fields[i] = parse_field(parts[i], MIN[i], MAX[i]);
    }

    private static BitSet parse_field(String l_field, int l_min, int l_max) throws ParseException
    {
        BitSet result = new BitSet();

        // The limit of -1 keeps empty items, so "1,,2" or a trailing comma reaches to_int with an
        // empty string and throws.
        for (String item : l_field.split(",", -1))
        {
            int step = 1;
            int slash = item.indexOf('/');
            if (-1 != slash)
            {
                step = to_int(item.substring(slash + 1), 1, l_max);
                item = item.substring(0, slash);
            }

            int from = l_min;
            int to = l_max;
            if (!"*".equals(item))
            {
                int dash = item.indexOf('-');
                from = to_int(-1 == dash ? item : item.substring(0, dash), l_min, l_max);
                // A single number sets one bit. "a-b" requires a <= b, so "10-5" throws rather
                // than wrapping around.
                to = -1 == dash ? from : to_int(item.substring(dash + 1), l_min, l_max);
                if (from > to) throw new ParseException("Crontab field: " + l_field, 0);
            }

            // A step after a single number, such as "5/10", sets only bit 5, because to equals
            // from.
            for (int value = from; value <= to; value += step)
                result.set(value);
        }
        return result;
    }

    private static int to_int(String l_str, int l_min, int l_max) throws ParseException
    {
        try
        {
            int result = Integer.parseInt(l_str);
            if (l_min <= result && result <= l_max) return result;
        }
        catch (NumberFormatException ex) { }
        // A non-number and an out-of-range number both end here with the same exception.
        throw new ParseException("Crontab value: " + l_str, 0);
    }

    @Override
    public boolean is_allowed(Calendar l_calendar)
    {
        // Calendar months run 0..11, hence the +1. DAY_OF_WEEK runs from 1 for Sunday to 7, hence
        // the -1, giving 0 for Sunday. Day of month and day of week must both match even when both
        // are restricted.
        return fields[0].get(l_calendar.get(Calendar.MINUTE))
            && fields[1].get(l_calendar.get(Calendar.HOUR_OF_DAY))
            && fields[2].get(l_calendar.get(Calendar.DAY_OF_MONTH))
            && fields[3].get(l_calendar.get(Calendar.MONTH) + 1)
            && fields[4].get(l_calendar.get(Calendar.DAY_OF_WEEK) - 1);
    }
}

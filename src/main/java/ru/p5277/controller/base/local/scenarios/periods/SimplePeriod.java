/*
 * Parses an "HH:mm-HH:mm" window into minutes since midnight once, when the rule is built.
 * is_allowed then checks whether a calendar's local time of day falls inside it.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * Daily window "HH:mm-HH:mm"; the end minute is not included, and a window whose end is before its
 * start wraps over midnight.
 */
public class SimplePeriod extends SRPeriod
{
    private static final Pattern PATTERN = Pattern.compile("(\\d{1,2}):(\\d{2})-(\\d{1,2}):(\\d{2})");

    private int from;
    private int to;

    public SimplePeriod(c5277_instance l_root_inst, ScenarioParam l_param) throws ParseException
    {
        super(l_root_inst, l_param);

        Matcher matcher = PATTERN.matcher(l_param.get_value().trim());
        // The regex checks only the shape, so hours above 23 and minutes above 59 are rejected
        // here. Minutes need two digits, so "9:5-10:00" fails.
        if (!matcher.matches() || 23 < Integer.parseInt(matcher.group(1)) || 59 < Integer.parseInt(matcher.group(2))
            || 23 < Integer.parseInt(matcher.group(3)) || 59 < Integer.parseInt(matcher.group(4)))
            throw new ParseException("Simple period: " + l_param.get_value(), 0);

        from = Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
        to = Integer.parseInt(matcher.group(3)) * 60 + Integer.parseInt(matcher.group(4));
    }

    @Override
    public boolean is_allowed(Calendar l_calendar)
    {
        int now = l_calendar.get(Calendar.HOUR_OF_DAY) * 60 + l_calendar.get(Calendar.MINUTE);

        // For 22:00-06:00, from is 1320 and to is 360, so 23:30 (1410) and 05:59 (359) are allowed
        // and 06:00 is not. Equal start and end give an empty window that never allows.
        return from <= to ? (from <= now && now < to) : (from <= now || now < to);
    }
}

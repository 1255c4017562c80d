/*
 * Holds one log entry, with its time in epoch milliseconds. It renders the entry either as a wire
 * object for the server, with the tag sent under NAME, or as a console line with local date and
 * millisecond time.
 */
package ru.p5277.controller.base.log;

import c5277_interfaces.enums.ELogType;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class LogRecord
{
    private long time;
    private ELogType type;
    private String tag;
    private String text;

    public LogRecord(long l_time, ELogType l_type, String l_tag, String l_text)
    {
        time = l_time;
        type = l_type;
        tag = l_tag;
        text = l_text;
    }

    public wObject get_wobjs()
    {
        wObject w_result = new wObject();
        w_result.add(new wNumber(wDict.TIME, time));
        w_result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        w_result.add(new wString(wDict.NAME, tag));
        w_result.add(new wString(wDict.TEXT, text));
        return w_result;
    }

    @Override
    public String toString()
    {
        // A new SimpleDateFormat is created on each call, so that non-thread-safe class is never
        // shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)) + " " + type + " " + tag + ": " + text;
    }
}

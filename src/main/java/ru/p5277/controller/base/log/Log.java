/*
 * Formats each record, with a throwable becoming its stack trace, and prints it when its type
 * passes the level check. While remote logging is on, it also queues the record in a shared list.
 * A reporting side can copy the list with get_records, send the copy, then remove exactly what it
 * sent with set_informed. Records added in the meantime stay queued.
 */
package ru.p5277.controller.base.log;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedList;

import ru.p5277.controller.base.enums.ELogLevel;

/**
 * Prints records at or above its level to standard output and, while remote logging is on, keeps
 * them until they are reported to the server.
 */
public class Log implements LogHandler
{
    private ELogLevel level = ELogLevel.INFO;
    private boolean remote_logging = false;
    private boolean finished = false;
    /**
     * Every access to this list goes through synchronized(records) blocks, so the list is guarded
     * by its own monitor.
     */
    private final LinkedList<LogRecord> records = new LinkedList<LogRecord>();

    public void log(ELogType l_type, String l_tag, Object l_record)
    {
        String text;
        if(l_record instanceof Throwable)
        {
            StringWriter sw = new StringWriter();
            ((Throwable)l_record).printStackTrace(new PrintWriter(sw));
            text = sw.toString().trim();
        }
        else
        {
            text = String.valueOf(l_record);
        }
        LogRecord record = new LogRecord(System.currentTimeMillis(), l_type, l_tag, text);
        // ERR is level 0 (ERROR), DBG level 3 (DEBUG)
        if(ELogType.ERR.get_id() - l_type.get_id() <= level.get_id())
        {
            System.out.println(record);
        }
        // Queuing does not depend on the print check, so while remote logging is on, records of
        // every type are kept for reporting.
        if(remote_logging)
        {
            put_record(record);
        }
    }

    public LinkedList<LogRecord> get_records()
    {
        synchronized(records)
        {
            // A copy is returned so the caller can walk and send it without holding the lock.
            return new LinkedList<LogRecord>(records);
        }
    }

    public void put_record(LogRecord l_record)
    {
        synchronized(records)
        {
            records.add(l_record);
        }
    }

    public void set_informed(Collection<LogRecord> l_records)
    {
        synchronized(records)
        {
            // removeAll matches by equals. LogRecord does not override equals, so only the very
            // objects handed out by get_records are removed, even if another record has the same
            // content.
            records.removeAll(l_records);
        }
    }

    public ELogLevel get_level() {return level;}
    public void set_level(ELogLevel l_level) {level = l_level;}
    public boolean get_remote_logging() {return remote_logging;}

    public void set_remote_logging(boolean l_remote_logging)
    {
        remote_logging = l_remote_logging;
        // Turning remote logging off discards every record not yet reported.
        if(!remote_logging)
        {
            synchronized(records)
            {
                records.clear();
            }
        }
    }

    public void finish()
    {
        System.out.flush();
        finished = true;
    }

    public boolean is_finished() {return finished;}
}

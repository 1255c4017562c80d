// Replacement of the outside device-library API (c5277_interfaces): base of an inform script; a script adds the messages to send and returns true to send them.
package c5277_interfaces.scenarios.info;

import c5277_interfaces.LogHandler;
import c5277_interfaces.scenarios.info.messages.Message;

import java.util.Collection;
import java.util.Map;

public abstract class InformImpl
{
    protected LogHandler log;

    public InformImpl(LogHandler l_log, long l_time_delta)
    {
        log = l_log;
    }

    public abstract boolean exec(Collection<DeviceMeasures> l_dms, Map<String, Long> l_users, Boolean l_allowed, Collection<Message> l_messages);
}

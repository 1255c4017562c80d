/*
 * Gathers the data of one inform run and turns it into a wire object for the server. The object
 * holds the four identifying numbers, a measures array of id/value pairs added through
 * add_measure, and a messages array of user id/text pairs taken from the message list. Callers
 * build it, add measures, then call get_wobjs. The instance argument of the constructors is not
 * stored.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import c5277_interfaces.scenarios.info.messages.Message;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * What an inform rule reports to the server (in the echo): the parameter, location, scenario and
 * time of the run, the measures its text refers to and the messages of an inform script.
 */
public class InformMessage
{
    private long param_id;
    private long location_id;
    private long scenario_id;
    private long timestamp;
    private LinkedList<Message> messages;
    /**
     * LinkedHashMap keeps measures in insertion order for the wire array. Adding the same id twice
     * replaces its value but keeps its first position.
     */
    private LinkedHashMap<Integer, String> measures = new LinkedHashMap<>();

    public InformMessage(c5277_instance l_root_inst, long l_param_id, long l_location_id, long l_scenario_id,
                         long l_timestamp)
    {
        // Without a message list the object starts with an empty one, so get_wobjs always has a
        // list to walk.
        this(l_root_inst, l_param_id, l_location_id, l_scenario_id, l_timestamp, new LinkedList<Message>());
    }

    public InformMessage(c5277_instance l_root_inst, long l_param_id, long l_location_id, long l_scenario_id,
                         long l_timestamp, LinkedList<Message> l_messages)
    {
        param_id = l_param_id;
        location_id = l_location_id;
        scenario_id = l_scenario_id;
        timestamp = l_timestamp;
        // The list reference is stored as given, so later changes the caller makes to it appear in
        // the output of get_wobjs.
        messages = l_messages;
    }

    public void add_measure(Integer l_mid, String l_value)
    {
        measures.put(l_mid, l_value);
    }

    public wObject get_wobjs() throws Exception
    {
        wObject w_result = new wObject();
        w_result.add(new wNumber(wDict.ID, param_id));
        w_result.add(new wNumber(wDict.LOCATION_ID, location_id));
        w_result.add(new wNumber(wDict.SCENARIO_ID, scenario_id));
        w_result.add(new wNumber(wDict.TIMESTAMP, timestamp));

        // Both arrays are added even when empty, so the receiver always finds a MEASURES and a
        // MESSAGES entry.
        wArray w_measures = new wArray(wDict.MEASURES);
        for (Map.Entry<Integer, String> measure : measures.entrySet())
        {
            wObject w_measure = new wObject();
            w_measure.add(new wNumber(wDict.ID, measure.getKey()));
            w_measure.add(new wString(wDict.VALUE, measure.getValue()));
            w_measures.add(w_measure);
        }
        w_result.add(w_measures);

        wArray w_messages = new wArray(wDict.MESSAGES);
        for (Message message : messages)
        {
            wObject w_message = new wObject();
            w_message.add(new wNumber(wDict.USER_ID, message.get_user_id()));
            w_message.add(new wString(wDict.TEXT, message.get_text()));
            w_messages.add(w_message);
        }
        w_result.add(w_messages);
        return w_result;
    }
}

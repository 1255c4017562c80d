/*
 * Inform rule whose logic is a script class loaded by the name in the first part of the parameter
 * value. One script instance is created per class name and kept in a static cache shared by all
 * ScriptInform rules. exec builds a login-to-id user map on first use, hands read-only views to
 * the script, and queues an InformMessage with the script's messages only when the script returns
 * true. reset_trigger clears the user map so the next exec rebuilds it.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.scenarios.info.DeviceMeasures;
import c5277_interfaces.scenarios.info.InformImpl;
import c5277_interfaces.scenarios.info.messages.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.User;

public class ScriptInform extends SRInform
{
    private static HashMap<String, InformImpl> impls = new HashMap<>();

    private InformImpl impl = null;
    private Map<String, Long> users = null;

    public ScriptInform(c5277_instance l_root_inst, ScenarioParam l_param) throws Exception
    {
        super(l_root_inst, l_param);

        // The class name is the first part of the comma-separated value.
        String class_name = l_param.get_value().split(",")[0];

        impl = impls.get(class_name);

        if (null == impl)
        {
            Class clazz = root_inst.get_loader().get_class(EContentType.INFORM_SCRIPT, class_name);

            // If the loader finds no class, impl stays null and exec returns false without doing
            // anything; nothing is cached for that name, so the next rule using it tries to load
            // the class again.
            if (null != clazz)
            {
                // The script class must declare a constructor taking (LogHandler, long); it
                // receives the instance log and the time delta.
                impl = (InformImpl) clazz.getDeclaredConstructor(
                        LogHandler.class, long.class
                ).newInstance(l_root_inst.get_log(), l_root_inst.get_time_delta());

                impls.put(class_name, impl);
            }
        }
    }

    public boolean exec(Location l_location, Scenario l_scenario, long l_exec_timestamp,
                        HashMap<Long, DeviceMeasures> l_dms, Boolean l_allowed) throws Exception
    {
        boolean result = false;

        if (null != impl)
        {
            LinkedList<Message> messages = new LinkedList<>();

            // An exception thrown while building the map or running the script is logged and
            // leaves result false, so no message is queued.
            try
            {
                if (null == users)
                {
                    users = new HashMap<>();
                    // If two users share a login, the map keeps the id of the later one.
                    for (User user : l_location.get_project().get_users())
                        users.put(user.get_login(), user.get_id());
                }

                // Scripts receive read-only views of measures and users and the message list itself,
                // whose messages are sent afterwards only when the script returns true.
                result =
                        impl.exec(Collections.unmodifiableCollection(l_dms.values()),
                                  Collections.unmodifiableMap(users),
                                  l_allowed, messages);
            }
            catch(Exception ex) { root_inst.log(ELogType.ERR, ex); }

            if (result) root_inst.get_communicator().add_inform_message(
                    new InformMessage(root_inst, param.get_id(), l_location.get_id(),
                                      l_scenario.get_id(), l_exec_timestamp, messages)
            );
        }

        return result;
    }

    @Override
    public void reset_trigger() { users = null; }
}

/*
 * Turns the parameter value into a list of device commands once, when the rule is built. Each
 * order() call then hands one EXECUTE command per item to the instance and appends one tag per
 * item to the caller's buffer.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import java.util.Calendar;
import java.util.ArrayList;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.commands.Command;

/**
 * Sends EXECUTE commands to devices; the value holds "device_id:channel:hex param" items separated
 * by ";". A malformed value throws when the rule is built.
 */
public class DevicesControl extends SRControl
{
    /**
     * These are parallel lists: entry i of device_ids, channels and params belongs to one item,
     * and the constructor only ever appends to all three together.
     */
    private ArrayList<Long> device_ids = new ArrayList<>();
    private ArrayList<Integer> channels = new ArrayList<>();
    private ArrayList<byte[]> params = new ArrayList<>();

    public DevicesControl(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);

        for (String item : l_param.get_value().split(";"))
        {
            // Blank items are skipped, so a trailing ";" or an empty value adds no command. For
            // example, "12:3:0A01;" yields one item: device 12, channel 3, bytes 0A 01.
            if (item.trim().isEmpty()) continue;

            // The limit of 3 keeps any further ":" inside the hex part. An item with fewer than
            // three parts throws on the index access below.
            String[] parts = item.trim().split(":", 3);
            device_ids.add(Long.parseLong(parts[0].trim()));
            channels.add(Integer.parseInt(parts[1].trim()));
            params.add(Utils.parseHexBinary(parts[2].trim()));
        }
    }

    @Override
    public boolean order(c5277_instance l_root_inst, Calendar l_calendar, StringBuilder l_sb)
    {
        // Each command gets its own timestamp from get_current_time. The method returns true
        // whatever exec_command does.
        for (int i = 0; i < device_ids.size(); i++)
        {
            l_root_inst.exec_command(new Command(l_root_inst, ECommandSource.SCENARIO, ECommandType.EXECUTE,
                                                 device_ids.get(i), channels.get(i), params.get(i),
                                                 l_root_inst.get_current_time()));
            l_sb.append("[device ").append(device_ids.get(i)).append(':').append(channels.get(i)).append(']');
        }
        return true;
    }
}

/*
 * Represents one location and builds its devices from the DEVICES array during construction,
 * passing itself so each device can reach the project. get_wobjs writes back the location's own
 * settings, and get_data_wobjs separately writes the devices' latest channel values.
 */
package ru.p5277.controller.base.local;

import java.util.Map;
import java.util.TreeMap;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * A location of the project: ID, NAME, DISABLED, DEVICES.
 */
public class Location extends ProjectItem
{
    private Project project;
    private boolean disabled;
    private final ProjectItemsContainer<Device> devices = new ProjectItemsContainer<>();

    public Location(c5277_instance l_root_inst, Project l_project, wObject l_wobj)
    {
        super(l_root_inst, l_wobj);
        project = l_project;
        disabled = get_flag(l_wobj, wDict.DISABLED, false);
        // An absent DEVICES key gives no devices. A device with an id already present replaces the
        // earlier one in the container.
        for(wObject w_device : Project.items(l_wobj, wDict.DEVICES))
        {
            devices.put(new Device(root_inst, this, w_device));
        }
    }

    public Project get_project()
    {
        return project;
    }

    public boolean is_disabled()
    {
        // A location counts as disabled when either its own flag or its project is disabled.
        return disabled || project.is_disabled();
    }

    public ProjectItemsContainer<Device> get_devices()
    {
        return devices;
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = new_wobjs(null);
        w_result.add(new wNumber(wDict.DISABLED, disabled ? 1 : 0));
        w_result.add(Project.array(wDict.DEVICES, devices.values()));
        return w_result;
    }

    /**
     * The last read channel values of the devices:
     * DATA {ID, DEVICES [{ID, CHANNELS [{NUM, VALUE bytes}]}]}.
     */
    public wObject get_data_wobjs() throws Exception
    {
        wObject w_result = new wObject(wDict.DATA);
        // Tags the values with the location id.
        w_result.add(new wNumber(wDict.ID, id));
        wArray w_devices = new wArray(wDict.DEVICES);
        for(Device device : devices.values())
        {
            wObject w_device = new wObject();
            w_device.add(new wNumber(wDict.ID, device.get_id()));
            wArray w_channels = new wArray(wDict.CHANNELS);
            // Copying into a TreeMap orders the channels by ascending number; for example,
            // channels 5, 1 and 3 are written as 1, 3 and 5. The values are the snapshot from the
            // device's last inquiry.
            for(Map.Entry<Integer, byte[]> entry : new TreeMap<>(device.get_values()).entrySet())
            {
                wObject w_channel = new wObject();
                w_channel.add(new wNumber(wDict.NUM, entry.getKey()));
                w_channel.add(new wBytes(wDict.VALUE, entry.getValue()));
                w_channels.add(w_channel);
            }
            w_device.add(w_channels);
            w_devices.add(w_device);
        }
        w_result.add(w_devices);
        return w_result;
    }
}

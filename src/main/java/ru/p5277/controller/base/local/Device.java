/*
 * Represents one device of a location and runs its command exchange with the device library.
 * Commands collect in the container until inquiry_request takes them, passes the EXECUTE commands
 * to the library instance, and then replaces the cached channel values with a copy of what the
 * library reports. get_values serves that cache to Location. get_instance creates the library
 * instance lazily; release clears it when the project is disabled, and after that it is not
 * created again.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandsContainer;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * A device of a location: ID, NAME, VENDOR_ID, DEVICE_ID (the vendor's model id), ENABLED
 * (default 1). It is driven by its device library instance, library id (vendor_id << 16) +
 * device_id; the system device (vendor 0, device 1) has no library.
 */
public class Device extends ProjectItem
{
    private Location location;
    private int vendor_id;
    private int device_id;
    private boolean enabled;
    private final CommandsContainer commands_container = new CommandsContainer();
    private DeviceInstance instance = null;
    /**
     * The map is replaced whole and never changed in place. It is volatile, so a reader on another
     * thread sees the newest map without taking the device lock.
     */
    private volatile Map<Integer, byte[]> values = new HashMap<>();

    public Device(c5277_instance l_root_inst, Location l_location, wObject l_wobj)
    {
        super(l_root_inst, l_wobj);
        location = l_location;
        // need throws IllegalArgumentException when VENDOR_ID or DEVICE_ID is absent, so a device
        // object without them makes the enclosing location fail to build.
        vendor_id = need(l_wobj, wDict.VENDOR_ID).getInteger();
        device_id = need(l_wobj, wDict.DEVICE_ID).getInteger();
        enabled = get_flag(l_wobj, wDict.ENABLED, true);
    }

    public int get_vendor_id()
    {
        return vendor_id;
    }

    public int get_device_id()
    {
        return device_id;
    }

    public boolean get_enabled()
    {
        return enabled;
    }

    public CommandsContainer get_commands_container()
    {
        return commands_container;
    }

    public void add_command(Command l_command)
    {
        commands_container.add(l_command);
    }

    public void add_commands(LinkedList<Command> l_commands)
    {
        // Holding the container's lock across the loop keeps the batch together against other code
        // that locks the same container.
        synchronized(commands_container)
        {
            for(Command command : l_commands)
            {
                commands_container.add(command);
            }
        }
    }

    /**
     * The order's state goes to the server.
     */
    public void add_order(Order l_order)
    {
        root_inst.get_communicator().add_order(l_order);
    }

    /**
     * Hands the pending commands to the device library now and reads the channel values back.
     * Without a library (or when disabled) the pending commands are dropped. The flag is unused:
     * every inquiry is done at once.
     */
    public void inquiry_request(boolean l_unused)
    {
        // Commands are taken before the checks below, so the container is emptied in every case:
        // for the system device, for a disabled device and for a disabled project.
        LinkedList<Command> commands = commands_container.take();
        if(is_system() || !enabled || location.get_project().is_disabled())
        {
            return;
        }
        try
        {
            // The device lock stops two inquiries from driving the library at once. It is the same
            // lock that get_instance and release use.
            synchronized(this)
            {
                DeviceInstance inst = get_instance();
                if(null == inst)
                {
                    log(ELogType.WRN, "No device library " + vendor_id + "/" + device_id + ", commands dropped:" + commands.size());
                    return;
                }
                for(Command command : commands)
                {
                    // Only EXECUTE commands reach the library; commands of other types are taken
                    // here and go no further.
                    if(ECommandType.EXECUTE == command.get_type())
                    {
                        EProcResult epr = inst.exec(command.get_num(), command.get_param());
                        // A failed command is logged and the loop carries on with the next one.
                        if(EProcResult.OK != epr)
                        {
                            log(ELogType.WRN, command + " result:" + epr);
                        }
                    }
                }
                Map<Integer, byte[]> new_values = inst.get_values();
                // A null map keeps the previous values. Otherwise the copy keeps later changes to
                // the library's own map out of the cache.
                if(null != new_values)
                {
                    values = new HashMap<>(new_values);
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception from the library ends this inquiry: the rest of the batch is lost and
            // the old values stay.
            log(ELogType.ERR, ex);
        }
    }

    /**
     * The channel values read at the last inquiry.
     */
    public Map<Integer, byte[]> get_values()
    {
        return Collections.unmodifiableMap(values);
    }

    public EProcResult fw_update(byte[] l_data, byte[] l_crc, Instance.ProgressHandler l_handler) throws Exception
    {
        // The system device never loads a library, so it always answers UNSUPPORTED. A device
        // whose library cannot be created answers the same.
        DeviceInstance inst = is_system() ? null : get_instance();
        return null == inst ? EProcResult.UNSUPPORTED : inst.fw_update(l_data, l_crc, l_handler);
    }

    private boolean is_system()
    {
        // Vendor 0 with device 1 marks the system device.
        return 0 == vendor_id && 1 == device_id;
    }

    /**
     * The library instance, created once (tried again while there is none).
     */
    private synchronized DeviceInstance get_instance()
    {
        // Once the project is disabled no new instance is created, so after release this returns
        // null.
        if(null == instance && !location.get_project().is_disabled())
        {
            // Library id example: vendor 3 and device 5 give (3 << 16) + 5 = 196613.
            Instance inst = load(EContentType.DEVICE_LIBRARY, (vendor_id << 16) + device_id);
            if(inst instanceof DeviceInstance)
            {
                instance = (DeviceInstance)inst;
            }
        }
        return instance;
    }

    synchronized void release()
    {
        instance = null;
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = new_wobjs(null);
        w_result.add(new wNumber(wDict.VENDOR_ID, vendor_id));
        w_result.add(new wNumber(wDict.DEVICE_ID, device_id));
        w_result.add(new wNumber(wDict.ENABLED, enabled ? 1 : 0));
        return w_result;
    }
}

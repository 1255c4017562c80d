/*
 * Builds the whole project tree from the project object and keeps it for lookups and saving. The
 * constructor reads the timestamp and controller first, then the locations with their devices,
 * then services, gateways and users, each into its own container. Devices are also gathered into
 * one project-wide container so they can be found by id. disable sets a flag that items check
 * before loading libraries, then drops their loaded instances. get_wobjs writes the tree back with
 * the same keys.
 */
package ru.p5277.controller.base.local;

import java.util.Collection;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * What the controller controls (wDict.PROJECT): TIMESTAMP (optional), CONTROLLER (optional),
 * LOCATIONS (each with its DEVICES), SERVICES, GATEWAYS, USERS (each optional, empty when absent).
 */
public class Project
{
    private c5277_instance root_inst;
    /**
     * Stays null when the object has no TIMESTAMP; get_wobjs then writes none.
     */
    private Long timestamp = null;
    private Controller controller;
    private final ProjectItemsContainer<Location> locations = new ProjectItemsContainer<>();
    private final ProjectItemsContainer<Device> devices = new ProjectItemsContainer<>();
    private final ProjectItemsContainer<Service> services = new ProjectItemsContainer<>();
    private final ProjectItemsContainer<Gateway> gateways = new ProjectItemsContainer<>();
    private final ProjectItemsContainer<User> users = new ProjectItemsContainer<>();
    /**
     * volatile, so items on other threads see the change at once when they check it before loading
     * a library.
     */
    private volatile boolean disabled = false;

    public Project(c5277_instance l_root_inst, wObject l_wobj) throws Exception
    {
        root_inst = l_root_inst;
        if(l_wobj.contains(wDict.TIMESTAMP))
        {
            timestamp = l_wobj.get(wDict.TIMESTAMP).getLong();
        }
        // CONTROLLER may be missing; the Controller then keeps its defaults.
        controller = new Controller(root_inst, l_wobj.get(wDict.CONTROLLER));
        for(wObject w_location : items(l_wobj, wDict.LOCATIONS))
        {
            Location location = new Location(root_inst, this, w_location);
            locations.put(location);
            for(Device device : location.get_devices().values())
            {
                // Devices from every location go into one container keyed by device id. If two
                // locations hold the same id, the device of the later location is the one found
                // here.
                devices.put(device);
            }
        }
        for(wObject w_service : items(l_wobj, wDict.SERVICES))
        {
            services.put(new Service(root_inst, this, w_service));
        }
        for(wObject w_gateway : items(l_wobj, wDict.GATEWAYS))
        {
            gateways.put(new Gateway(root_inst, this, w_gateway));
        }
        for(wObject w_user : items(l_wobj, wDict.USERS))
        {
            users.put(new User(root_inst, w_user));
        }
    }

    /**
     * Returns the items of the array under the key, or the items of a fresh empty array when the
     * key is absent, so callers can loop without a null check.
     */
    static Collection<wObject> items(wObject l_wobj, String l_key)
    {
        return l_wobj.contains(l_key) ? l_wobj.get(l_key).getItems() : new wArray(l_key).getItems();
    }

    public Long get_timestamp()
    {
        return timestamp;
    }

    public Controller get_controller()
    {
        return controller;
    }

    public ProjectItemsContainer<Location> get_locations()
    {
        return locations;
    }

    /**
     * Every device of every location, by device id.
     */
    public ProjectItemsContainer<Device> get_devices()
    {
        return devices;
    }

    public ProjectItemsContainer<Service> get_services()
    {
        return services;
    }

    public ProjectItemsContainer<Gateway> get_gateways()
    {
        return gateways;
    }

    public Collection<User> get_users()
    {
        return users.values();
    }

    public boolean is_disabled()
    {
        return disabled;
    }

    /**
     * At shutdown: the project stops working and its items drop their library instances.
     */
    public void disable()
    {
        // The flag is set before releasing. A get_instance call that comes after a release then
        // finds the project disabled and does not load the library again.
        disabled = true;
        for(Device device : devices.values())
        {
            device.release();
        }
        for(Service service : services.values())
        {
            service.release();
        }
        for(Gateway gateway : gateways.values())
        {
            gateway.release();
        }
    }

    /**
     * Both flags are unused: the whole project is always written (the licence included, so a
     * saved project keeps it).
     */
    public wObject get_wobjs(boolean l_unused1, boolean l_unused2) throws Exception
    {
        wObject w_result = new wObject(wDict.PROJECT);
        if(null != timestamp)
        {
            w_result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        }
        w_result.add(controller.get_wobjs());
        w_result.add(array(wDict.LOCATIONS, locations.values()));
        w_result.add(array(wDict.SERVICES, services.values()));
        w_result.add(array(wDict.GATEWAYS, gateways.values()));
        w_result.add(array(wDict.USERS, users.values()));
        return w_result;
    }

    /**
     * Writes each item in the container's order; an exception from any item stops the whole array.
     */
    static wArray array(String l_key, Collection<? extends ProjectItem> l_items) throws Exception
    {
        wArray w_result = new wArray(l_key);
        for(ProjectItem item : l_items)
        {
            w_result.add(item.get_wobjs());
        }
        return w_result;
    }

    @Override
    public String toString()
    {
        return "Project " + timestamp;
    }
}

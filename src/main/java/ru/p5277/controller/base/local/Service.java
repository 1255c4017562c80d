/*
 * Represents one service of the project and loads its service library by SERVICE_TYPE_ID the first
 * time get_instance needs it. When the loaded instance is a bridge service, data it receives on a
 * link comes back through send_data. send_data turns the link's master id into a session id and
 * local port, queues a BRIDGE_DATAPACKET order with the communicator, and then calls force.
 * release clears the instance when the project is disabled.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.instances.BridgeServiceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.listeners.BridgeHandler;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.orders.BridgeOrder;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * A service of the project: ID, NAME, SERVICE_TYPE_ID (its library id), DISABLED.
 */
public class Service extends ProjectItem
{
    private Project project;
    private int service_type_id;
    private boolean disabled;
    private Instance instance = null;

    public Service(c5277_instance l_root_inst, Project l_project, wObject l_wobj)
    {
        super(l_root_inst, l_wobj);
        project = l_project;
        service_type_id = need(l_wobj, wDict.SERVICE_TYPE_ID).getInteger();
        disabled = get_flag(l_wobj, wDict.DISABLED, false);
    }

    public boolean is_disabled()
    {
        // A service counts as disabled when either its own flag or its project is disabled.
        return disabled || project.is_disabled();
    }

    /**
     * The library instance, created once (tried again while there is none). A bridge service
     * gets a handler that sends the data of its links to the server as BRIDGE_DATAPACKET orders.
     */
    public synchronized Instance get_instance()
    {
        if(null == instance && !project.is_disabled())
        {
            // Any loaded instance is kept here, not only bridge ones. A null result leaves the
            // field null, so the next call tries again.
            instance = load(EContentType.SERVICE_LIBRARY, service_type_id);
            // The handler is attached only once, right after loading, because later calls return
            // the stored instance.
            if(instance instanceof BridgeServiceInstance)
            {
                ((BridgeServiceInstance)instance).set_handler(new BridgeHandler()
                {
                    @Override
                    public void recv(String l_master_id, byte[] l_data)
                    {
                        send_data(l_master_id, l_data);
                    }
                });
            }
        }
        return instance;
    }

    /**
     * The master id is hex(session id) + "," + hex(local port), as BridgeOrder makes it.
     */
    private void send_data(String l_master_id, byte[] l_data)
    {
        try
        {
            String[] parts = l_master_id.split(",");
            // Example: master id "1a,50" gives session 26 and local port 80. A missing comma or
            // bad hex throws; the catch logs it and the data is dropped.
            long session_id = Long.parseUnsignedLong(parts[0], 16);
            int local_port = Integer.parseUnsignedInt(parts[1], 16);
            BridgeOrder order = new BridgeOrder(root_inst, session_id, EControllerOrderType.BRIDGE_DATAPACKET, this, local_port, null, l_data);
            root_inst.get_communicator().add_order(order);
            // The order is queued first, and only then is the communicator forced.
            root_inst.get_communicator().force();
        }
        catch(Exception ex)
        {
            log(ELogType.ERR, ex);
        }
    }

    synchronized void release()
    {
        instance = null;
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = new_wobjs(null);
        w_result.add(new wNumber(wDict.SERVICE_TYPE_ID, service_type_id));
        w_result.add(new wNumber(wDict.DISABLED, disabled ? 1 : 0));
        return w_result;
    }
}

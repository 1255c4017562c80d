/*
 * Represents one gateway of the project. Its gateway library instance is created on the first
 * get_instance call and kept until release clears it when the project is disabled; get_wobjs
 * writes back ID, NAME and both model numbers.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * A gateway of the project: ID, NAME, VENDOR_ID, DEVICE_ID (model id); its library id is
 * (vendor_id << 16) + device_id.
 */
public class Gateway extends ProjectItem
{
    private Project project;
    private int vendor_id;
    private int device_id;
    private GatewayInstance instance = null;

    public Gateway(c5277_instance l_root_inst, Project l_project, wObject l_wobj)
    {
        super(l_root_inst, l_wobj);
        project = l_project;
        vendor_id = need(l_wobj, wDict.VENDOR_ID).getInteger();
        device_id = need(l_wobj, wDict.DEVICE_ID).getInteger();
    }

    public int get_vendor_id()
    {
        return vendor_id;
    }

    /**
     * The library instance, created once (tried again while there is none).
     */
    public synchronized GatewayInstance get_instance()
    {
        // If load returns nothing or a non-gateway instance, the field stays null and the next
        // call tries again. A disabled project blocks new loads.
        if(null == instance && !project.is_disabled())
        {
            // For vendor 2 and device 7 the library id is (2 << 16) + 7 = 131079.
            Instance inst = load(EContentType.GATEWAY_LIBRARY, (vendor_id << 16) + device_id);
            if(inst instanceof GatewayInstance)
            {
                instance = (GatewayInstance)inst;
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
        return w_result;
    }
}

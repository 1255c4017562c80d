/*
 * Base class for controller orders. It holds the root instance, session id, type, target project
 * item and serial number, and writes them to a wObject in get_wobjs, which subclasses extend with
 * their own keys. get_order reads TYPE_ID from a received wObject and builds the matching
 * subclass, falling back to a plain Order. The base exec acts only on orders aimed at a Device: it
 * queues the order there and requests an inquiry.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.RepeateCounter;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.ProjectItem;
import ru.p5277.controller.base.local.Service;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class Order extends RepeateCounter {
    protected c5277_instance         root_inst;
    protected Long                   session_id;
    protected EControllerOrderType   type;
    protected ProjectItem            item;
    /**
     * Boxed so that get_wobjs writes SN only when one was given.
     */
    protected Integer                sn;
    /**
     * False unless the received wObject carries UID_ADDRESSING.
     */
    private boolean                  uid_addressing;
    
    /**
     * Constructor for locally created orders: the session id and item stay null.
     */
    public Order(c5277_instance l_root_inst, int l_sn, EControllerOrderType l_type) {
        root_inst = l_root_inst;
        sn = l_sn;
        type = l_type;
    }
    
    /**
     * A null wObject leaves sn and item null and uid_addressing false, which the reply
     * constructors of subclasses rely on before setting item themselves.
     */
    public Order(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_wobj) {
        root_inst = l_root_inst;
        session_id = l_session_id;
        if (null != l_wobj) {
            if (l_wobj.contains(wDict.SN)) {
                sn = l_wobj.get(wDict.SN).getInteger();
            }
            if (l_wobj.contains(wDict.UID_ADDRESSING)) {
                uid_addressing = l_wobj.get(wDict.UID_ADDRESSING).getBoolean();
            }
            // Target item is looked up in the project by service, device or gateway id
            if (l_wobj.contains(wDict.SERVICE_ID)) {
                // Only the first present key among SERVICE_ID, DEVICE_ID and GATEWAY_ID is used,
                // in that order of priority.
                item = l_root_inst.get_config().get_project().get_services().get(l_wobj.get(wDict.SERVICE_ID).getLong());
            } else if (l_wobj.contains(wDict.DEVICE_ID)) {
                item = l_root_inst.get_config().get_project().get_devices().get(l_wobj.get(wDict.DEVICE_ID).getLong());
            } else if (l_wobj.contains(wDict.GATEWAY_ID)) {
                item = l_root_inst.get_config().get_project().get_gateways().get(l_wobj.get(wDict.GATEWAY_ID).getLong());
            }
        }
        type = l_type;
    }
    
    public static Order get_order(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
        Order result = null;
        // TYPE_ID is required; SESSION_ID is optional and stays null when absent.
        EControllerOrderType type = EControllerOrderType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        Long session_id = null;
        if (l_wobj.contains(wDict.SESSION_ID)) {
            session_id = l_wobj.get(wDict.SESSION_ID).getLong();
        }
        try {
            // Types that share a class are grouped, and that class tells them apart by the type it
            // receives.
            switch(type) {
                case EXTERNAL_SCENARIO_EXEC: {
                    result = new ScenarioExecOrder(l_root_inst, type, l_wobj);
                    break;
                }
                case INQUIRE: {
                    result = new InquireOrder(l_root_inst, l_wobj);
                    break;
                }
                case LOCAL_SCB_READ:
                case LOCAL_SCB_RESET: {
                    result = new LocalSCBOrder(l_root_inst, type, l_wobj);
                    break;
                }
                case LOCAL_PROJECT_READ:
                case LOCAL_PROJECT_RESET :{
                    result = new LocalProjectOrder(l_root_inst, type, l_wobj);
                    break;
                }
                case CONFIGURATION_GET :
                case CONFIGURATION_SET: {
                    result = new ConfigurationOrder(l_root_inst, session_id, type, l_wobj);
                    break;
                }
                case FW_UPDATE: {
                    result = new DeviceFWUpdateOrder(l_root_inst, session_id, l_wobj);
                    break;
                }
                case BRIDGE_LINK_ACTIVATED :
                case BRIDGE_LINK_DEACTIVATED :
                case BRIDGE_DATAPACKET :
                case BRIDGE_CONNECT :
                case BRIDGE_DISCONNECT : {
                    // The link replies go through the same class as the requests, so they can be
                    // parsed and re-serialized alike.
                    result = new BridgeOrder(l_root_inst, session_id, type, l_wobj);
                    break;
                }
                case INFO: {
                    result = new DeviceInfoOrder(l_root_inst, session_id, l_wobj);
                    break;
                }
                case VERSION_UPDATE: {
                    result = new VersionUpdateOrder(l_root_inst, session_id, type, l_wobj);
                    break;
                }
                case SERVICE_EXEC: {
                    result = new ServiceExecOrder(l_root_inst, session_id, l_wobj);
                    break;
                }
                case SERVER_BRIDGE: {
                    result = new ServerBridgeOrder(l_root_inst, l_wobj);
                    break;
                }
                default: {
                    // Unlisted types become a plain Order, whose exec acts only on devices.
                    result = new Order(l_root_inst, session_id, type, l_wobj);
                    break;
                }
            }
        } catch (Exception ex) {
            // A failing subclass constructor is logged and result stays null, so callers get null
            // for a malformed order.
            l_root_inst.log(ELogType.ERR, ex);
        }
        return result;
    }
    
    public void exec() {
        // A null item or a non-device item makes the base exec do nothing.
        if (null != item) {
            if (item instanceof Device) {
                ((Device)item).add_order(this);
                ((Device)item).inquiry_request(false);
            }
        }
    }
    
    /**
     * Writes only the keys that have values. The item's kind picks the id key: for example, a
     * Device with id 7 gives DEVICE_ID 7, and any other non-null item falls back to ITEM_ID.
     */
    public wObject get_wobjs() throws Exception {
        wObject w_result = new wObject();
        if (null != session_id)
            w_result.add(new wNumber(wDict.SESSION_ID, session_id));
        w_result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        if (null != sn) 
            w_result.add(new wNumber(wDict.SN, sn));
        if (item instanceof Service) {
            w_result.add(new wNumber(wDict.SERVICE_ID, item.get_id()));
        } else if (item instanceof Device) {
            w_result.add(new wNumber(wDict.DEVICE_ID, item.get_id()));
        } else if (item instanceof Gateway) {
            w_result.add(new wNumber(wDict.GATEWAY_ID, item.get_id()));
        } else if (null != item) {
            w_result.add(new wNumber(wDict.ITEM_ID, item.get_id()));
        }
        return w_result;
    }
    
    public EControllerOrderType get_type() {
        return type;
    }
    public ProjectItem get_item() {
        return item;
    }
    public boolean get_uid_addressing() {
        return uid_addressing;
    }
    
    @Override
    public String toString() {
        // Shows the concrete class name, the type and the item when there is one.
        return this.getClass().getSimpleName() + ", type:" + type.toString() + (null == item ? "" : ", item:" + item.toString());
    }
}

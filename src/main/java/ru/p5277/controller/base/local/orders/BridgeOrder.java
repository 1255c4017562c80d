/*
 * Carries one bridge message between a session's local port and a bridge service, filled either
 * from a received wObject or by the reply constructors, and written back by get_wobjs. exec passes
 * the work to the shared bridge thread, which looks up the target Service's BridgeServiceInstance
 * and builds a link id from the session id and port. A connect calls up and a disconnect calls
 * down, and each queues an activated or deactivated reply order on the communicator. A data packet
 * is passed to send with no reply. Devices, disabled services and services without an instance are
 * skipped.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.BridgeServiceInstance;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.ProjectItem;
import ru.p5277.controller.base.local.Service;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class BridgeOrder extends Order {
    /**
     * Port on the session side; together with the session id it forms the link id.
     */
    private int               local_port;
    /**
     * Boxed so that an absent SN stays null and is not written by get_wobjs; it shadows the
     * Integer sn of Order.
     */
    private Long              sn;
    /**
     * Payload forwarded by send for BRIDGE_DATAPACKET; null when the message had no DATA.
     */
    private byte[]            data;
    // One thread runs the bridge calls in the order they arrive, so the packets of a link keep
    // their order and none is sent after its link's disconnect
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(l_runnable -> {
        Thread thread = new Thread(l_runnable, "Bridge");
        thread.setDaemon(true);
        return thread;
    });
    
    /**
     * Parses a received bridge message: PORT is read unconditionally, while SN and DATA stay null
     * unless present; the super constructor resolves the target item from the same wObject.
     */
    public BridgeOrder(c5277_instance l_root_inst, long l_session_id, EControllerOrderType l_type, wObject l_wobj) throws Exception {
        super(l_root_inst, l_session_id, l_type, l_wobj);
        local_port = l_wobj.get(wDict.PORT).getInteger();
        if (l_wobj.contains(wDict.SN))
            sn = l_wobj.get(wDict.SN).getLong();
        if (l_wobj.contains(wDict.DATA))
            data = l_wobj.get(wDict.DATA).getBytes();
    }
    
    /**
     * Reply constructor: super gets a null wObject, so the item is set directly here and sn and
     * data stay null.
     */
    public BridgeOrder(c5277_instance l_root_inst, long l_session_id, EControllerOrderType l_type, ProjectItem l_item, int l_local_port) throws Exception {
        super(l_root_inst, l_session_id, l_type, null);
        item = l_item;
        local_port = l_local_port;
    }
    
    /**
     * Same as the reply constructor, but also carries a serial number and payload.
     */
    public BridgeOrder(c5277_instance l_root_inst, long l_session_id, EControllerOrderType l_type, ProjectItem l_item,  int l_local_port, Long l_sn, byte[] l_data) throws Exception {
        super(l_root_inst, l_session_id, l_type, null);
        item = l_item;
        local_port = l_local_port;
        sn = l_sn;
        data = l_data;
    }
    
    @Override
    public void exec( ) {
        // Bridge calls run on the bridge thread so exec returns at once; every failure inside is
        // only logged.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (item instanceof Device) {
                        return;
                    } else if (item instanceof Service) {
                        Service service = (Service)item;
                        if (service.is_disabled()) {
                            return;
                        }
                        BridgeServiceInstance bsi = (BridgeServiceInstance)service.get_instance();
                        if (null == bsi) {
                            return;
                        }
                        String master_id;
                        BridgeOrder resp_order = null;
                        // Link identifier: session id and local port in hex
                        master_id = Long.toHexString(session_id) + "," + Integer.toHexString(local_port);
                        switch (type) {
                            case BRIDGE_CONNECT: {
                                // Any result other than OK produces a DEACTIVATED reply, so the
                                // other side learns that the link did not come up.
                                if (EProcResult.OK == bsi.up(master_id)) {
                                    resp_order = new BridgeOrder(root_inst, session_id, EControllerOrderType.BRIDGE_LINK_ACTIVATED, item, local_port);
                                } else {
                                    resp_order = new BridgeOrder(root_inst, session_id, EControllerOrderType.BRIDGE_LINK_DEACTIVATED, item, local_port);
                                }
                                break;
                            }
                            case BRIDGE_DISCONNECT: {
                                bsi.down(master_id);
                                // The DEACTIVATED reply is sent whatever down does, as long as
                                // down does not throw.
                                resp_order = new BridgeOrder(root_inst, session_id, EControllerOrderType.BRIDGE_LINK_DEACTIVATED, item, local_port);
                                break;
                            }
                            // No reply for data, so resp_order stays null; any other bridge type,
                            // such as the ACTIVATED or DEACTIVATED replies, does nothing here.
                            case BRIDGE_DATAPACKET: {
                                bsi.send(master_id, data);
                                break;
                            }
                        }
                        if (null != resp_order)
                            root_inst.get_communicator().add_order(resp_order);
                    }
                } catch (Exception ex) {
                    root_inst.log(ELogType.ERR, ex);
                }
            }
        });
    }
    
    @Override
    public wObject get_wobjs() throws Exception {
        // The base part adds session, type, base sn and item id; the bridge fields follow, each
        // only when set.
        wObject w_result = super.get_wobjs();
        w_result.add(new wNumber(wDict.PORT, local_port));
        if (null != sn)
            w_result.add(new wNumber(wDict.SN, sn));
        if (null != data)
            w_result.add(new wBytes(wDict.DATA, data));
        return w_result;
    }
    
}

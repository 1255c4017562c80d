/*
 * Runs an action of a service library and reports its progress and result through the
 * communicator. The constructor reads the service type, the action and the configuration records,
 * keyed by record id. exec is guarded by a static busy flag shared by all instances. The order is
 * queued and then run on a new thread, which creates the ServiceExecInstance and inits it with a
 * ServiceHandler. That handler gives the library interface detectors, PnP device adding, library
 * loading and the project's gateways. Afterwards the instance's exec runs with the action and
 * records. busy is released once a final result is set, or when the thread dies with an exception.
 */
package ru.p5277.controller.base.local.orders;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.PnPInfo;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceExecInstance;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.CConfigurationRecord;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ServiceExecOrder extends EPROrder {
    /**
     * Defaults to empty so that get_wobjs can always write ACTION.
     */
    private String                        action = "";
    /**
     * Records keyed by their id; a later item with the same id replaces an earlier one.
     */
    private HashMap<Integer,ConfigurationRecord>  crs = new HashMap<>();
    private int                           service_type_id;
    /**
     * Created on first run and reused if exec runs again on the same order.
     */
    private ServiceExecInstance           sei = null;
    // Only one service execution may run at a time
    private static final AtomicBoolean    busy = new AtomicBoolean(false);
    
    public ServiceExecOrder(c5277_instance l_root_inst, long l_session_id, wObject l_wobj) throws Exception {
        super(l_root_inst, l_session_id, EControllerOrderType.SERVICE_EXEC, l_wobj);
        service_type_id = l_wobj.get(wDict.SERVICE_TYPE_ID).getInteger();
        if (l_wobj.contains(wDict.ACTION)) {
            action = l_wobj.get(wDict.ACTION).getString();
        }
        // ITEMS is optional; without it the record map stays empty.
        wArray w_items = (wArray)l_wobj.get(wDict.ITEMS);
        if (null != w_items) {
            for (wObject w_item : w_items.getItems()) {
                CConfigurationRecord cr = new CConfigurationRecord(w_item);
                crs.put(cr.get_id(), cr);
            }
        }
    }
    
    @Override
    public wObject get_wobjs() throws Exception {
        wObject wresult = super.get_wobjs();
        wresult.add(new wNumber(wDict.SERVICE_TYPE_ID, service_type_id));
        wresult.add(new wString(wDict.ACTION, action));
        wArray w_items = new wArray(wDict.ITEMS);
        // Sorted by id so the output order is stable, since HashMap iteration order is
        // unspecified.
        LinkedList<ConfigurationRecord> sorted_crs = new LinkedList<>(crs.values());
        sorted_crs.sort(new Comparator<ConfigurationRecord>() {
            @Override
            public int compare(ConfigurationRecord l_cr1, ConfigurationRecord l_cr2) {
                return Integer.compare(l_cr1.get_id(), l_cr2.get_id());
            }
        });
        for (ConfigurationRecord cr: sorted_crs) {
            w_items.add(CConfigurationRecord.get_wobjs(cr));
        }
        wresult.add(w_items);
        return wresult;
    }
    
    @Override
    public void exec() {
        // Only one caller can switch busy from false to true; a second order arriving meanwhile
        // gets BUSY.
        if (busy.compareAndSet(false, true)) {
            // The order is queued and force is called before the worker starts, so it is already
            // on the communicator when the worker reports progress.
            root_inst.get_communicator().add_order(this);
            root_inst.get_communicator().force();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    root_inst.log(ELogType.ERR, "###1");
                    if (null == sei) {
                        // The library is chosen by service_type_id from the service libraries.
                        sei = (ServiceExecInstance)root_inst.get_loader().create_instance(EContentType.SERVICE_LIBRARY, service_type_id, root_inst);
                    }
                    if (null == sei) {
                        // No library for this type ends the order as UNSUPPORTED.
                        set_epr(EProcResult.UNSUPPORTED);
                    } else {
                        EProcResult _epr = sei.init(null, new ServiceHandler() {
                            @Override
                            public void iface_detector_attach(EInterfaceType l_eit, InterfaceDetectHandler l_idh) {
                                // Detectors are grouped by interface type; a type with no
                                // detectors leaves the handler unattached.
                                HashSet<InterfaceDetector> ids = root_inst.get_config().get_project().get_controller().get_detectors().get(l_eit);
                                if (null != ids) {
                                    for (InterfaceDetector id: ids) {
                                        id.attach(l_idh, false);
                                    }
                                }
                            }
                            @Override
                            public void iface_detector_dettach(EInterfaceType l_eit, InterfaceDetectHandler l_idh) {
                                HashSet<InterfaceDetector> ids = root_inst.get_config().get_project().get_controller().get_detectors().get(l_eit);
                                if (null != ids) {
                                    for (InterfaceDetector id: ids) {
                                        id.dettach(l_idh);
                                    }
                                }
                            }
                            @Override
                            public void attach(LinkedList<PnPInfo> l_pnp_infos) {
                                // Devices found by the service are wrapped in a PnPDevicesAddOrder
                                // and queued, then force is called.
                                root_inst.get_communicator().add_order(new PnPDevicesAddOrder(root_inst, l_pnp_infos));
                                root_inst.get_communicator().force();
                            }
                            @Override
                            public Instance load_instance(int l_vendor_id, int l_device_id, boolean l_is_gateway) {
                                // Library id: vendor id in the upper 16 bits, device id in the lower
                                return root_inst.get_loader().create_instance(l_is_gateway ? EContentType.GATEWAY_LIBRARY : EContentType.DEVICE_LIBRARY, (l_vendor_id << 16) + l_device_id, root_inst);
                            }
                            @Override
                            public LinkedList<GatewayInstance> get_gateways(Integer l_vendor_id) {
                                // A missing project gives null, not an empty list.
                                Project project = root_inst.get_config().get_project();
                                if (null == project)
                                    return null;
                                LinkedList<GatewayInstance> result = new LinkedList<>();
                                for (Gateway gw : project.get_gateways().values()) {
                                    // A null vendor id accepts every gateway; gateways without a
                                    // loaded instance are always left out.
                                    if (null != l_vendor_id && gw.get_vendor_id() != l_vendor_id)
                                        continue;
                                    if (null != gw.get_instance()) {
                                        result.add(gw.get_instance());
                                    }
                                }
                                return result;
                            }          
                        });
                        if (EProcResult.OK == _epr) {
                            // Passes the base sn, which may be null, along with the action and
                            // records.
                            _epr = sei.exec(action, crs, sn, new Instance.ProgressHandler() {
                                @Override
                                public void update(EProcResult l_epr, int l_percents) {
                                    // Report only on result or on progress steps of at least 5%
                                    if (null != l_epr || null == percents || l_percents - percents >= 5) {
                                        percents = l_percents;
                                        set_progress((byte)l_percents);
                                        if (null != l_epr) {
                                            set_epr(l_epr);
                                            // A final result from the handler is the point where
                                            // busy is released for asynchronous runs.
                                            busy.set(false);
                                        }
                                        root_inst.get_communicator().force();
                                    }
                                }
                            });
                        }
                        // IN_ORDER means the result will arrive later through the progress
                        // handler, which then releases busy, so neither is done here.
                        if (EProcResult.IN_ORDER == _epr) {
                            return;
                        }
                        // Any other result, including a failed init, is final and reported at
                        // once.
                        set_epr(_epr);
                    }
                    // The busy flag is released here on every other normal path, and by the
                    // thread's uncaught exception handler when the run throws.
                    busy.set(false);
                    root_inst.get_communicator().force();
                }
            });
            // The worker thread catches nothing, so this handler logs the failure and frees busy;
            // without it, one exception would block every later execution.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread l_thread, Throwable l_ex) {
                    root_inst.log(ELogType.ERR, l_ex);
                    busy.set(false);
                }
            });
            thread.start();
        } else {
            // The flag is held by another run, so this order ends at once with BUSY and full
            // progress.
            set_epr(EProcResult.BUSY);
            set_progress((byte)100);
            root_inst.get_communicator().force();
        }
    }
    
    /**
     * Returns the live map, so changes made by the caller affect this order.
     */
    public HashMap<Integer,ConfigurationRecord> get_crs() {
        return crs;
    }
}

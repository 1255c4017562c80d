// Replacement of the outside device-library API (c5277_interfaces): what the controller offers a running service library.
package c5277_interfaces;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.LinkedList;

public abstract class ServiceHandler
{
    public abstract void iface_detector_attach(EInterfaceType l_eit, InterfaceDetectHandler l_idh);
    public abstract void iface_detector_dettach(EInterfaceType l_eit, InterfaceDetectHandler l_idh);
    public abstract void attach(LinkedList<PnPInfo> l_pnp_infos);
    public abstract Instance load_instance(int l_vendor_id, int l_device_id, boolean l_is_gateway);
    public abstract LinkedList<GatewayInstance> get_gateways(Integer l_vendor_id);
}

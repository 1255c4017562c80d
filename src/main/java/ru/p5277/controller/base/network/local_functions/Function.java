/*
 * Turns one decoded request packet into a reply. First, get picks a handler subclass from the
 * packet's protocol code. The constructor then records the caller and checks any session id the
 * packet carries. Finally, each subclass's parse builds the reply. Subclasses read the shared
 * fields, and most answer INVALID_SESSION at once when session_id is null.
 * LocalFunctionManager.exec drives this sequence for each packet.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Function {
    protected c5277_instance root_inst;
    protected wPacket reqv_packet;
    protected SocketAddress remote_addr;
    /**
     * Stays empty when the remote address is not an InetSocketAddress.
     */
    protected String ip_addr = "";
    /**
     * Non-null only when the packet named a session the session manager accepted; subclasses treat
     * null as not logged in.
     */
    protected Long session_id = null;

    /**
     * Builds a new handler for each supported code from the same three arguments; any other code
     * is logged and yields null, which exec answers with UNSUPPORTED.
     */
    public static Function get(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        switch(EProtocolCode.fromId(l_reqv_packet.get_code())) {
            case CNTR_ORDER:
                return new LocalOrder(l_root_inst, l_reqv_packet, l_remote_addr);
            case PROJECT_READ:
                return new LocalProjectRead(l_root_inst, l_reqv_packet, l_remote_addr);
            case PROJECT_APPLY:
                return new LocalProjectApply(l_root_inst, l_reqv_packet, l_remote_addr);
            case SCENARIO_GROUP_HEADERS:
                return new LocalScenarioGroupHeaders(l_root_inst, l_reqv_packet, l_remote_addr);
            case SCENARIO_GROUP_GET:
                return new LocalScenarioGroupGet(l_root_inst, l_reqv_packet, l_remote_addr);
            case SCENARIO_GROUP_DELETE:
                return new LocalScenarioGroupDel(l_root_inst, l_reqv_packet, l_remote_addr);
            case SCENARIO_GROUP_APPLY:
                return new LocalScenarioGroupApply(l_root_inst, l_reqv_packet, l_remote_addr);
            case CNTR_DISCOVERY:
                return new LocalDiscovery(l_root_inst, l_reqv_packet, l_remote_addr);
            case LOGIN:
                return new LocalLogin(l_root_inst, l_reqv_packet, l_remote_addr);
            case LOCATION_SELECT:
                return new LocalLocationSelect(l_root_inst, l_reqv_packet, l_remote_addr);
            case CNTR_DATA_GET:
                return new LocalDataGet(l_root_inst, l_reqv_packet, l_remote_addr);
            case COMMAND:
                return new LocalCommand(l_root_inst, l_reqv_packet, l_remote_addr);
            case CNTR_ECHO:
                return new LocalEcho(l_root_inst, l_reqv_packet, l_remote_addr);
            case LOGOUT:
                return new LocalLogout(l_root_inst, l_reqv_packet, l_remote_addr);
            // The mask logs the low 16 bits as a non-negative number, so a code of -1 appears as
            // 65535.
            default:l_root_inst.log(ELogType.ERR, "Not supported request code: " + Integer.toString(l_reqv_packet.get_code() & 0xFFFF));
        }
        return null;
    }

    public Function(c5277_instance l_root_inst, wPacket l_reqv_packet, SocketAddress l_remote_addr) {
        root_inst = l_root_inst;
        reqv_packet = l_reqv_packet;
        remote_addr = l_remote_addr;
        if(remote_addr instanceof InetSocketAddress) ip_addr = ((InetSocketAddress)remote_addr).getAddress().getHostAddress();
        if(l_reqv_packet.get_body().contains(wDict.SESSION_ID)) {
            Long id = l_reqv_packet.get_body().get(wDict.SESSION_ID).getLong();
            if(null != id) {
                // alive_update both checks and refreshes the session, so any request carrying a
                // live id keeps it alive; an unknown or stale id leaves session_id null.
                if(root_inst.get_session_manager().alive_update(id)) session_id = id;
            }
        }
    }

    /**
     * Returns the reply without its serial number, which exec copies from the request; exceptions
     * thrown here become FAULT in exec.
     */
    public abstract wPacket parse() throws Exception;
}

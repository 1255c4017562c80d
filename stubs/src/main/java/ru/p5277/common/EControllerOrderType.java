// Replacement of the outside protocol codes library (ru.p5277.common): types of the orders sent to and from a controller.
package ru.p5277.common;

public enum EControllerOrderType
{
    INQUIRE(1), INFO(2), FW_UPDATE(3), CONFIGURATION_GET(4), CONFIGURATION_SET(5), VERSION_UPDATE(6), SERVICE_EXEC(7),
    PNP_DEVICES_ADD(8), EXTERNAL_SCENARIO_EXEC(9), LOCAL_PROJECT_READ(10), LOCAL_PROJECT_RESET(11), LOCAL_SCB_READ(12),
    LOCAL_SCB_RESET(13), SERVER_BRIDGE(14), BRIDGE_CONNECT(15), BRIDGE_DISCONNECT(16), BRIDGE_DATAPACKET(17),
    BRIDGE_LINK_ACTIVATED(18), BRIDGE_LINK_DEACTIVATED(19);

    private final int id;

    EControllerOrderType(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }

    public static EControllerOrderType fromInt(int l_id)
    {
        for(EControllerOrderType type : values())
        {
            if(type.id == l_id) return type;
        }
        return null;
    }
}

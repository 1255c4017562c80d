// Replacement of the outside protocol codes library (ru.p5277.common): request and reply codes of the wire protocol.
package ru.p5277.common;

public enum EProtocolCode
{
    OK(0), FAULT(1), UNSUPPORTED(2), UNAVAILABLE(3), INVALID_SESSION(4), ACCESS_DENIED(5), ABSENT(6), DELETED(7), SENSELESS(8),
    CNTR_REGISTRATE(100), CNTR_LOGIN(101), CNTR_LOGOUT(102), CNTR_ECHO(103), CNTR_INFORM(104), DOWNLOAD_INIT(105), DOWNLOAD(106),
    CNTR_DISCOVERY(200), LOGIN(201), LOGOUT(202), LOCATION_SELECT(203), CNTR_DATA_GET(204), COMMAND(205), CNTR_ORDER(206),
    PROJECT_READ(207), PROJECT_APPLY(208), SCENARIO_GROUP_HEADERS(209), SCENARIO_GROUP_GET(210), SCENARIO_GROUP_DELETE(211),
    SCENARIO_GROUP_APPLY(212);

    private final short id;

    EProtocolCode(int l_id)
    {
        id = (short)l_id;
    }

    public short get_id()
    {
        return id;
    }

    public static EProtocolCode fromId(short l_id)
    {
        for(EProtocolCode code : values())
        {
            if(code.id == l_id) return code;
        }
        return UNSUPPORTED;
    }
}

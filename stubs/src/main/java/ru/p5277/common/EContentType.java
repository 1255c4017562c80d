// Replacement of the outside protocol codes library (ru.p5277.common): kinds of content the server serves for download.
package ru.p5277.common;

public enum EContentType
{
    PROJECT(1), SCENARIOS(2), LAST_VERSION(3), LIBRARIES_INFO(4), DEVICE_LIBRARY(5), GATEWAY_LIBRARY(6), SERVICE_LIBRARY(7),
    INFORM_SCRIPT(8);

    private final int id;

    EContentType(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }

    public static EContentType fromInt(int l_id)
    {
        for(EContentType type : values())
        {
            if(type.id == l_id) return type;
        }
        return null;
    }
}

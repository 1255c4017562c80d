// Replacement of the outside device-library API (c5277_interfaces): the type of a log record.
package c5277_interfaces.enums;

public enum ELogType
{
    DBG, INF, WRN, ERR;

    public int get_id() {return ordinal();}
}

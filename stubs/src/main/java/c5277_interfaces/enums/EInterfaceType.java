// Replacement of the outside device-library API (c5277_interfaces): kinds of hardware interfaces a detector watches.
package c5277_interfaces.enums;

public enum EInterfaceType
{
    SERIAL, USB, BLUETOOTH, NETWORK;

    public int get_id() {return ordinal();}
    public static EInterfaceType fromInt(int l_id) {return values()[l_id];}
}

// Replacement of the outside device-library API (c5277_interfaces): the kind of a device command.
package c5277_interfaces.enums;

public enum ECommandType
{
    EXECUTE, CANCEL;

    public static ECommandType fromInt(int l_id) {return values()[l_id];}
}

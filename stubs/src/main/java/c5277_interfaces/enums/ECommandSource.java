// Replacement of the outside device-library API (c5277_interfaces): who issued a device command.
package c5277_interfaces.enums;

public enum ECommandSource
{
    SERVER, CLIENT, SCENARIO;

    public int get_id() {return ordinal();}
    public static ECommandSource fromInt(int l_id) {return values()[l_id];}
}

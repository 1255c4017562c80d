// Replacement of the outside device-library API (c5277_interfaces): who issued a device command.
package c5277_interfaces.enums;

public enum ECommandSource
{
    SERVER, CLIENT, SCENARIO;
}

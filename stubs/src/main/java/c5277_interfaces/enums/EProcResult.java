// Replacement of the outside device-library API (c5277_interfaces): the result of a library operation.
package c5277_interfaces.enums;

public enum EProcResult
{
    OK, FAULT, INVALID_DATA, REJECTED, TIMEOUT, BUSY, IN_ORDER, UNSUPPORTED;

    public int get_id() {return ordinal();}
}

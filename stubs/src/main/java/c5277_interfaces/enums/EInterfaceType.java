// Replacement of the outside device-library API (c5277_interfaces): kinds of hardware interfaces a detector watches.
package c5277_interfaces.enums;

public enum EInterfaceType
{
}

// Replacement of the outside device-library API (c5277_interfaces): the transport to the server.
package c5277_interfaces.enums;

public enum EProtocolType
{
    UDP, TCP;
}

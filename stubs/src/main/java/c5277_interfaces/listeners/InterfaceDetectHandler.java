// Replacement of the outside device-library API (c5277_interfaces): told when a detector finds or loses an interface.
package c5277_interfaces.listeners;

public abstract class InterfaceDetectHandler
{
    public abstract void detected(String l_name, boolean l_present);
}

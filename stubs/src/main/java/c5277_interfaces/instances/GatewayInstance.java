// Replacement of the outside device-library API (c5277_interfaces): a gateway library instance.
package c5277_interfaces.instances;

public abstract class GatewayInstance extends Instance
{
}

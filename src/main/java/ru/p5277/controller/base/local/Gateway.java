// PLACEHOLDER
package ru.p5277.controller.base.local;
import c5277_interfaces.instances.GatewayInstance;
public class Gateway extends ProjectItem {
 public int get_vendor_id() { return 0; }
 public GatewayInstance get_instance() { return null; }
}

// PLACEHOLDER
package ru.p5277.controller.base.local;
import c5277_interfaces.instances.Instance;
public class Service extends ProjectItem {
 public boolean is_disabled() { return false; }
 public Instance get_instance() { return null; }
}

// PLACEHOLDER
package ru.p5277.controller.base;
import ru.pp.w5277c.wprot.wObject;
public class Data {
 public Data(c5277_instance l_root_inst) {}
 public void append(wObject l_body) {}
 public void set_informed() {}
}

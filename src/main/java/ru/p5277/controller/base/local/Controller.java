// PLACEHOLDER
package ru.p5277.controller.base.local;
import c5277_interfaces.enums.EInterfaceType;
import java.util.HashMap;
import java.util.HashSet;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
public class Controller extends ProjectItem {
 public EControllerType get_type() { return null; }
 public String get_comment() { return null; }
 public boolean is_loging() { return false; }
 public void set_logging(boolean l_b) {}
 public byte[] get_license() { return null; }
 public void set_license(byte[] l_b) {}
 public HashMap<EInterfaceType,HashSet<InterfaceDetector>> get_detectors() { return null; }
}

/*
 * Holds the controller settings read from the project's controller object and writes them back in
 * the same shape. The constructor fills only the keys that are present and leaves the field
 * defaults otherwise. get_wobjs always writes TYPE_ID and LOGGING, but writes COMMENT and LICENSE
 * only when they are set. Changing logging through set_logging also passes the flag on to the
 * instance log.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.EInterfaceType;

import java.util.HashMap;
import java.util.HashSet;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * The project's controller object (wDict.CONTROLLER): TYPE_ID, COMMENT, LICENSE, LOGGING, all
 * optional (type CONTROLLER, no comment, no licence, no remote logging).
 */
public class Controller
{
    private c5277_instance root_inst;
    private EControllerType type = EControllerType.CONTROLLER;
    private String comment = null;
    private byte[] license = null;
    private boolean logging = false;
    /**
     * Interface detectors per interface type. The map starts empty and get_detectors hands out
     * this map itself, so callers fill it directly.
     */
    private final HashMap<EInterfaceType, HashSet<InterfaceDetector>> detectors = new HashMap<>();

    /**
     * @param l_wobj the controller object, or null for the defaults
     */
    public Controller(c5277_instance l_root_inst, wObject l_wobj)
    {
        root_inst = l_root_inst;
        if(null != l_wobj)
        {
            if(l_wobj.contains(wDict.TYPE_ID))
            {
                // An id past the last constant makes fromInt throw ArrayIndexOutOfBoundsException.
                type = EControllerType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
            }
            if(l_wobj.contains(wDict.COMMENT))
            {
                comment = l_wobj.get(wDict.COMMENT).getString();
            }
            if(l_wobj.contains(wDict.LICENSE))
            {
                license = l_wobj.get(wDict.LICENSE).getBytes();
            }
            // An absent LOGGING leaves remote logging off. The constructor only stores the flag
            // and, unlike set_logging, does not touch the log.
            logging = ProjectItem.get_flag(l_wobj, wDict.LOGGING, false);
        }
    }

    public EControllerType get_type()
    {
        return type;
    }

    public String get_comment()
    {
        return comment;
    }

    public byte[] get_license()
    {
        return license;
    }

    public void set_license(byte[] l_license)
    {
        license = l_license;
    }

    public boolean is_loging()
    {
        return logging;
    }

    /**
     * Also switches the remote logging of the controller's log.
     */
    public void set_logging(boolean l_logging)
    {
        logging = l_logging;
        // Either the instance or its log may be absent; in that case only the field changes.
        if(null != root_inst && null != root_inst.get_log())
        {
            root_inst.get_log().set_remote_logging(l_logging);
        }
    }

    public HashMap<EInterfaceType, HashSet<InterfaceDetector>> get_detectors()
    {
        return detectors;
    }

    public wObject get_wobjs()
    {
        wObject w_result = new wObject(wDict.CONTROLLER);
        w_result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        if(null != comment)
        {
            w_result.add(new wString(wDict.COMMENT, comment));
        }
        if(null != license)
        {
            w_result.add(new wBytes(wDict.LICENSE, license));
        }
        // The flag is written as a number: 1 for on and 0 for off.
        w_result.add(new wNumber(wDict.LOGGING, logging ? 1 : 0));
        return w_result;
    }
}

package ru.p5277.controller.base.local.interfaces.detectors;

import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashSet;

/**
 * Keeps the interfaces of one kind that are present and tells the attached handlers when one
 * appears or goes away.
 */
public class InterfaceDetector
{
    private final HashSet<InterfaceDetectHandler>  handlers = new HashSet<>();
    private final HashSet<String>                  present = new HashSet<>();

    /**
     * With l_notify_present the handler is told at once of every interface already present.
     */
    public synchronized void attach(InterfaceDetectHandler l_handler, boolean l_notify_present)
    {
        handlers.add(l_handler);
        if(l_notify_present)
        {
            for(String name : present)
            {
                l_handler.detected(name, true);
            }
        }
    }

    public synchronized void dettach(InterfaceDetectHandler l_handler)
    {
        handlers.remove(l_handler);
    }

    /**
     * Called by whatever watches the interfaces; attached handlers hear only of changes.
     */
    public synchronized void detected(String l_name, boolean l_present)
    {
        if(l_present ? present.add(l_name) : present.remove(l_name))
        {
            for(InterfaceDetectHandler handler : handlers)
            {
                handler.detected(l_name, l_present);
            }
        }
    }
}

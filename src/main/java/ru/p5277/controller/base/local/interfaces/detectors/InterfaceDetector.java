/*
 * Keeps a set of detect handlers under the object's lock, so attach and dettach may be called from
 * different threads; attaching the same handler twice keeps a single entry.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashSet;

/**
 * Keeps the handlers attached to the interfaces of one kind.
 */
public class InterfaceDetector
{
    private final HashSet<InterfaceDetectHandler>  handlers = new HashSet<>();

    public synchronized void attach(InterfaceDetectHandler l_handler, boolean l_notify_present)
    {
        handlers.add(l_handler);
    }

    public synchronized void dettach(InterfaceDetectHandler l_handler)
    {
        handlers.remove(l_handler);
    }
}

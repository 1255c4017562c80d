package ru.p5277.controller.base.network;

import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

/**
 * Base of a connection thread that reads packets for its handler and sends packets back.
 */
public abstract class Connector extends Thread
{
    protected c5277_instance root_inst;
    protected RecvHandler handler;
    protected boolean enabled = true;

    /**
     * Does not start the thread; the creator calls start() after construction.
     */
    public Connector(c5277_instance l_root_inst, RecvHandler l_handler)
    {
        root_inst = l_root_inst;
        handler = l_handler;
    }

    public abstract void close();
    public abstract void send(wPacket l_packet) throws Exception;
}

package ru.p5277.controller.base;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.network.Client;
import ru.pp.w5277c.wprot.wPacket;

/**
 * One request to the cloud server: the subclass builds reqv_packet in its constructor, exec()
 * sends it through the client and keeps the reply code in resp_code.
 */
public abstract class CommOrder
{
    protected c5277_instance root_inst;
    protected Client client;
    protected Session session;
    protected wPacket reqv_packet;
    /**
     * Set by exec(); Communicator reads it directly to tell an OK reply from any other code.
     */
    protected EProtocolCode resp_code;

    public CommOrder(c5277_instance l_root_inst, Client l_client, Session l_session)
    {
        root_inst = l_root_inst;
        client = l_client;
        session = l_session;
    }

    /**
     * @return true when the request was answered as the order expects
     */
    public abstract boolean exec();

    @Override
    public String toString()
    {
        // Logs show the concrete order class rather than CommOrder.
        return getClass().getSimpleName();
    }
}

/*
 * Callback contract for connectors: the first recv handles one packet from a stream-based
 * Connector, the second handles one datagram from a UDPConnector.
 */
package ru.p5277.controller.base.network;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RecvHandler
{
    public abstract boolean recv(InputStream l_is,SocketAddress l_remote_addr,Connector l_connector) throws Exception;
    public abstract boolean recv(InputStream l_is,SocketAddress l_local_address,InetSocketAddress l_remote_addr,UDPConnector l_connector);
}

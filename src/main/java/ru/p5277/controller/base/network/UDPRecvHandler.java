/*
 * Callback contract taking one datagram's stream, the local address, the sender split into address
 * and port, and the receiving connector.
 */
package ru.p5277.controller.base.network;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketAddress;

public abstract class UDPRecvHandler
{
    public abstract boolean recv(InputStream l_is,SocketAddress l_local_address,InetAddress l_remote_addr,int l_remote_port,UDPConnector l_connector) throws Exception;
}

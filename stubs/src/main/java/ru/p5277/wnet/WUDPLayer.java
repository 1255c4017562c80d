// Replacement of the outside UDP stream library (ru.p5277.wnet): a DatagramSocket connected to the server.
package ru.p5277.wnet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class WUDPLayer
{
    public static final int DATAGRAM_SIZE = 65535;

    private final DatagramSocket socket;
    private final SocketAddress remote;

    public WUDPLayer(String l_host, int l_port) throws Exception
    {
        InetSocketAddress address = new InetSocketAddress(l_host, l_port);
        if(address.isUnresolved())
        {
            throw new IOException("unknown host " + l_host);
        }
        remote = address;
        socket = new DatagramSocket();
        socket.connect(address);
    }

    public SocketAddress getRemoteSocketAddress()
    {
        return remote;
    }

    public void send(byte[] l_data, int l_length) throws IOException
    {
        socket.send(new DatagramPacket(l_data, l_length));
    }

    // Blocks for one datagram; returns its length (l_buffer should hold DATAGRAM_SIZE bytes).
    public int receive(byte[] l_buffer) throws IOException
    {
        DatagramPacket packet = new DatagramPacket(l_buffer, l_buffer.length);
        socket.receive(packet);
        return packet.getLength();
    }

    public void set_so_timeout(int l_timeout) throws SocketException
    {
        socket.setSoTimeout(l_timeout);
    }

    public boolean is_closed()
    {
        return socket.isClosed();
    }

    public void close()
    {
        socket.close();
    }
}

/*
 * Datagram receiver and sender over one DatagramChannel. The thread started in the constructor
 * receives into a direct buffer, copies each datagram into an array and passes it to the handler's
 * UDP recv with the sender's address. A false return, end of stream or a closed channel closes the
 * channel and ends the thread. Replies go out through the send that takes an explicit address; the
 * address-less send from Connector is not supported.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class UDPConnector extends Connector
{
    /**
     * Receive buffer capacity, 8388608 bytes (8 MiB); receive silently drops the part of a
     * datagram that doesn't fit.
     */
    private static final int MAX_BUFFER_SIZE=8388608;
    private DatagramChannel channel;
    private ByteBuffer buffer;
    
    
    public UDPConnector(c5277_instance l_root_inst,DatagramChannel l_channel,RecvHandler l_handler)
    {
        super(l_root_inst,l_handler);
        channel=l_channel;
        buffer=ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
        buffer.order(ByteOrder.nativeOrder());
        start();
    }

    @Override
    public void run()
    {
        try
        {
            // close sets channel to null, which ends the loop after the current pass.
            while(null!=channel)
            {
                try
                {
                    Thread.sleep(10);
                    // When the channel is non-blocking, as UDPServer sets it, receive returns null
                    // and adds no bytes if nothing is waiting. The limit after flip is then 0, and
                    // the 10 ms sleep keeps the loop from spinning.
                    SocketAddress addr=channel.receive(buffer);
                    // flip sets the limit to the bytes received, e.g. a 120-byte datagram gives
                    // limit 120 at position 0.
                    buffer.flip();
                    
                    if(0!=buffer.limit())
                    {
                        byte data[]=new byte[buffer.limit()];
                        buffer.get(data);
                        // The cast holds because DatagramChannel reports IP senders as
                        // InetSocketAddress.
                        boolean keep_connection=handler.recv(new ByteArrayInputStream(data),channel.getLocalAddress(),(InetSocketAddress)addr,this);

                        if(!keep_connection)
                        {
                            channel.close();
                            break;
                        }
                    }

                    // clear resets position and limit, so the next receive fills the buffer from
                    // the start.
                    buffer.clear();
                }
                catch(SocketTimeoutException ex) {}
                catch(EOFException ex)
                {
                    try{channel.close();}catch(Exception ex1) {}
                    break;
                }
                catch(ClosedChannelException ex)
                {
                    try{channel.close();}catch(Exception ex1) {}
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            try{channel.close();}catch(Exception ex1) {}
            ex.printStackTrace();
        }
    }
    
    @Override
    public void close()
    {
        try
        {
            channel.close();
        }
        catch(Exception ex) {}

        channel=null;
    }
    
    @Override
    public void send(wPacket l_packet) throws Exception
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Serializes the packet in memory and sends it as one datagram to l_isa; a null packet sends
     * nothing.
     */
    public void send(wPacket l_packet,InetSocketAddress l_isa) throws Exception
    {
        if(null!=l_packet)
        {
            long timestamp=System.currentTimeMillis();
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            l_packet.write(baos);
            baos.flush();
            ByteBuffer bb=ByteBuffer.wrap(baos.toByteArray());
            channel.send(bb,l_isa);
            long delta=System.currentTimeMillis()-timestamp;

            if(root_inst.is_protocol_logging())
                root_inst.log(ELogType.DBG,"UDP>"+l_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]"+l_packet.get_body().toJSON(wDict.ACTION));
            else
                root_inst.log(ELogType.DBG,"UDP>"+l_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]");
        }
    }
}

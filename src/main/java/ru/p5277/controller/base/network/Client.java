/*
 * Base for outbound clients that exchange wPacket messages with one peer over a Connector that a
 * subclass sets up in connect. The RecvHandler built in the constructor runs on the connector's
 * receive thread. Request packets from the peer go to FunctionManager, and any reply is sent back.
 * Other packets are matched by sequence number against the one request that communicate is waiting
 * on. communicate and the handler share reqv_packet_sn and resp_packet under monitor, so a caller
 * gets either the matching reply or a substitute packet.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.network.functions.FunctionManager;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Client
{
    /**
     * How long communicate waits for a reply, in milliseconds, before it answers with an
     * UNAVAILABLE packet instead.
     */
    public final static int RECV_TIMEOUT=30000;
    /**
     * Connect timeout in milliseconds that TCPClient.connect passes to Socket.connect.
     */
    public final static int SOCKET_TIMEOUT=15000;
    
    protected String host;
    protected String ip;
    protected int port;
    protected c5277_instance root_inst;
    /**
     * Source of the numbers handed out by get_seq_num; as a short it wraps from 32767 to -32768.
     */
    protected short seq_num_cntr=0;
    protected Connector connector=null;
    protected RecvHandler handler;
    /**
     * Sequence number of the request communicate is waiting on; it is null until the first
     * request.
     */
    protected Short reqv_packet_sn=null;
    /**
     * Slot the handler fills with the matching reply; communicate clears it before each send.
     */
    protected wPacket resp_packet=null;
    /**
     * Guards reqv_packet_sn and resp_packet, and carries the wakeup from the handler to
     * communicate.
     */
    protected final Object monitor=new Object();
    protected byte hash[]=Utils.parseHexBinary("71bbd35fc47e683b0b05ce96c6d1118a");
    
    
    public Client(c5277_instance l_root_inst,String l_host,int l_port)
    {
        root_inst=l_root_inst;
        host=l_host;
        port=l_port;
        
        // toString gives the subclass's simple name, e.g. TCPClient, so log entries are tagged
        // with the concrete client.
        root_inst.log(ELogType.INF,toString(),l_host+":"+Integer.toString(port)+" initialization...");
        
        handler=new RecvHandler()
        {
            @Override
            public boolean recv(InputStream l_is,SocketAddress l_remote_addr,Connector l_connector) throws Exception
            {
                boolean keep_connection=true;

                // Reads one whole packet from the stream; any exception from parsing leaves recv
                // and reaches the connector's loop.
                wPacket packet=new wPacket(l_is);

                if(root_inst.is_protocol_logging())
                    root_inst.log(ELogType.DBG,"TCP<"+packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(packet.get_parse_time())+"ms]"+packet.get_body().toJSON(wDict.ACTION));
                else
                    root_inst.log(ELogType.DBG,"TCP<"+packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(packet.get_parse_time())+"ms]");

                // Requests from the peer are served here; anything else is taken as a reply to one
                // of this client's requests.
                if(packet.is_request())
                {
                    wPacket resp_packet=FunctionManager.exec(root_inst,packet,l_connector);

                    // A null result from FunctionManager means there is no reply, so nothing is
                    // sent.
                    if(null!=resp_packet)
                    {
                        if(root_inst.get_traffic_compress())
                        {
                        }

                        long timestamp=System.currentTimeMillis();

                        connector.send(resp_packet);

                        long delta=System.currentTimeMillis()-timestamp;

                        if(root_inst.is_protocol_logging())
                            root_inst.log(ELogType.DBG,"TCP>"+resp_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]"+resp_packet.get_body().toJSON(wDict.ACTION));
                        else
                            root_inst.log(ELogType.DBG,"TCP>"+resp_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]");
                    }
                }
                else
                {
                    // Checked and stored under the monitor, so a late reply to a request that
                    // timed out can't fill the slot that the next request has just cleared.
                    synchronized(monitor)
                    {
                        Short sn=reqv_packet_sn;

                        // sn is unboxed for the comparison; a reply whose number matches no
                        // pending request is dropped.
                        if(null!=sn && sn==packet.get_sn())
                        {
                            // Stored before notify, because communicate reads it as soon as wait
                            // returns. communicate is synchronized, so there is at most one waiter.
                            resp_packet=packet;
                            monitor.notify();
                        }
                    }
                }

                // keep_connection is never set false, so this handler never asks the connector to
                // close.
                return keep_connection;
            }

            @Override
            public boolean recv(InputStream l_is,SocketAddress l_local_address,InetSocketAddress l_remote_addr,UDPConnector l_connector)
            {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        
        root_inst.log(ELogType.INF,toString(),"initialization done");
    }
    
    public abstract boolean connect();
    public abstract void disconnect();
    
    /**
     * Sends a request and blocks until the handler delivers the reply with the same sequence
     * number, or until RECV_TIMEOUT passes. Because the method is synchronized, only one request
     * is in flight at a time, so the single reqv_packet_sn slot is enough.
     */
    public synchronized wPacket communicate(wPacket l_reqv_packet)
    {
        wPacket result=null;

        try
        {
            synchronized(monitor)
            {
                resp_packet=null;
                reqv_packet_sn=l_reqv_packet.get_sn();
                // The send happens while holding monitor. A reply that arrives very quickly makes
                // the handler wait for the lock until wait releases it, so its notify can't come
                // too early and be lost.
                connector.send(l_reqv_packet);

                // wait releases monitor while it blocks; a timeout, e.g. no reply within 30000 ms,
                // leaves resp_packet null.
                monitor.wait(RECV_TIMEOUT);

                result=resp_packet;
            }
            
            // The caller never gets null: a missing reply becomes an UNAVAILABLE packet carrying
            // the request's sequence number.
            if(null==result)
                result=new wPacket((short)0,l_reqv_packet.get_sn(),EProtocolCode.UNAVAILABLE);
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR,ex);
            // Any failure, such as a null connector or a send error, yields a FAULT packet and
            // drops the connection.
            result=new wPacket((short)0,l_reqv_packet.get_sn(),EProtocolCode.FAULT);
            disconnect();
        }

        return result;
    }
    
    public short get_seq_num()
    {
        // Post-increment returns the current value and then advances it, so the first call gives
        // 0.
        return seq_num_cntr++;
    }
    
    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}

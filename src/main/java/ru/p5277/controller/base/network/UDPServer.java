/*
 * UDP counterpart of TCPServer. It binds a broadcast-enabled, non-blocking DatagramChannel on the
 * given port and hands it to a UDPConnector. The connector's handler parses each datagram as a
 * packet, logs it and answers requests through LocalFunctionManager back to the sender's address.
 * A setup failure is printed and leaves connector null, which shutdown tolerates.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.wPacket;

public class UDPServer
{
    private c5277_instance root_inst;
    private int port;
    private UDPConnector connector;
    private RecvHandler handler;


    public UDPServer(c5277_instance l_root_inst,int l_port)
    {
        root_inst=l_root_inst;
        port=l_port;
        
        // Errors are logged and the server goes on serving.
        handler=new RecvHandler()
        {
            @Override
            public boolean recv(InputStream l_is,SocketAddress l_local_address,InetSocketAddress l_remote_addr,UDPConnector l_connector)
            {
                try
                {
                    // Each datagram must hold one whole packet; one that fails to parse is logged
                    // in the catch and skipped.
                    wPacket packet=new wPacket(l_is);
                    root_inst.log(ELogType.DBG,"UDPServer","got packet:"+packet.toString(EProtocolCode.ABSENT));

                    if(packet.get_parse_time()>200)
                        root_inst.log(ELogType.ERR,"UDPServer","parse time:"+Long.toString(packet.get_parse_time())+"ms.");
                    else if(packet.get_parse_time()>10)
                        root_inst.log(ELogType.WRN,"UDPServer","parse time:"+Long.toString(packet.get_parse_time())+"ms.");

                    if(root_inst.is_protocol_logging())
                        root_inst.log(ELogType.DBG,":",packet.get_body().toJSON(wDict.ACTION));

                    if(packet.is_request())
                        l_connector.send(LocalFunctionManager.exec(root_inst,packet,l_local_address),l_remote_addr);

                    return true;
                }
                catch(Exception ex)
                {
                    root_inst.log(ELogType.ERR,"UDPServer",ex);
                    return true;
                }
            }

            @Override
            public boolean recv(InputStream l_is,SocketAddress l_remote_addr,Connector l_receiver) throws Exception
            {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        
        try
        {
            DatagramChannel channel=DatagramChannel.open();
            // SO_BROADCAST allows sending to broadcast addresses; SO_REUSEADDR lets another socket
            // bind the same port.
            channel.setOption(StandardSocketOptions.SO_BROADCAST,true);
            // In non-blocking mode, UDPConnector's receive returns at once when no datagram is
            // waiting.
            channel.configureBlocking(false);
            channel.setOption(StandardSocketOptions.SO_REUSEADDR,true);
            channel.bind(new InetSocketAddress(port));
            connector=new UDPConnector(root_inst,channel,handler);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void shutdown()
    {
        if(null!=connector)
            connector.close();
    }
    
    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}

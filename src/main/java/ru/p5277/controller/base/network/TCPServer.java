/*
 * Local TCP service. The constructor builds a handler that parses each incoming packet, logs it
 * with a warning for slow parsing, and answers requests through LocalFunctionManager on the same
 * connection. It then binds a ServerSocketChannel, registers it for accepts on one selector and
 * starts MAX_LISTENERS Listener threads that share that selector. listeners is static, so it is
 * shared by every TCPServer in the process.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.HashSet;
import java.util.Set;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.wPacket;

public class TCPServer
{
    /**
     * Number of Listener threads each server starts on its selector.
     */
    public static final int MAX_LISTENERS=4;
    public static final int MAX_RECEIVERS=2;
    public static final int MAX_UNIQUE_SIZE=128;
    public static final int MAX_BUFFER_SIZE=1024;
    
    protected static Set<Listener> listeners=new HashSet<Listener>();
    protected static Set<Connector> receivers=new HashSet<Connector>();
    protected c5277_instance root_inst;
    protected Selector selector;
    private ServerSocketChannel channel;
    public RecvHandler handler;
    
    
    public TCPServer(c5277_instance l_root_inst,int l_port) throws Exception
    {
        root_inst=l_root_inst;
        
        handler=new RecvHandler()
        {
            @Override
            public boolean recv(InputStream l_is,SocketAddress l_remote_addr,Connector l_receiver) throws Exception
            {
                boolean keep_connection=true;
                wPacket packet=new wPacket(l_is);

                root_inst.log(ELogType.DBG,"TCPServer","got packet:"+packet.toString(EProtocolCode.ABSENT));

                // Parse times above 200 ms are logged as errors and above 10 ms as warnings; e.g.
                // 50 ms gives a warning, 250 ms an error.
                if(packet.get_parse_time()>200)
                    root_inst.log(ELogType.ERR,"TCPServer","parse time:"+Long.toString(packet.get_parse_time())+"ms.");
                else if(packet.get_parse_time()>10)
                    root_inst.log(ELogType.WRN,"TCPServer","parse time:"+Long.toString(packet.get_parse_time())+"ms.");

                if(root_inst.is_protocol_logging())
                    root_inst.log(ELogType.DBG,":",packet.get_body().toJSON(wDict.ACTION));

                if(packet.is_request())
                    l_receiver.send(LocalFunctionManager.exec(root_inst,packet,l_remote_addr));

                return keep_connection;
            }

            @Override
            public boolean recv(InputStream l_is,SocketAddress l_local_address,InetSocketAddress l_remote_addr,UDPConnector l_connector)
            {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

        channel=ServerSocketChannel.open();  
        // A channel must be non-blocking before it can be registered with a selector.
        channel.configureBlocking(false);
        
        int port=l_port;
        
        // try successive ports until one can be bound
        while(true)
        {
            try
            {
                // Starting at l_port, each failed bind moves on to the next port, e.g. if 8080 is
                // taken it tries 8081; get_port reports the port finally bound.
                channel.socket().bind(new InetSocketAddress(port));
                break;
            }
            catch(Exception ex)
            {
                port++;
            }
        }
        
        selector=Selector.open();
        channel.register(selector,SelectionKey.OP_ACCEPT);
        
        for(int f=0;f<MAX_LISTENERS;f++)
        {
            Listener listener=new Listener(root_inst,this,selector,handler);
            listeners.add(listener);
            listener.start();
        }
    }

    public int get_port()
    {
        // Returns the port actually bound, which can be higher than the one requested.
        return channel.socket().getLocalPort();
    }
    
    public void shutdown()
    {
        // Clears each listener's flag; a listener blocked in select sees it only when select
        // returns. listeners is static, so this also reaches listeners started by other TCPServer
        // instances.
        for(Listener listener : listeners)
            listener.shutdown();
    }
}

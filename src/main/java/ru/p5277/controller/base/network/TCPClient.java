/*
 * TCP version of Client. connect opens a Socket to host and port, waiting at most SOCKET_TIMEOUT,
 * and wraps it in a TCPConnector that feeds the inherited handler. disconnect closes the
 * connector, then the socket. connect and communicate both synchronize on the client, so a
 * reconnect can't start while a request is pending.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.net.InetSocketAddress;
import java.net.Socket;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.ELogLevel;

public class TCPClient extends Client
{
    private Socket socket=null;
    
    
    public TCPClient(c5277_instance l_root_inst,String l_host,int l_port)
    {
        super(l_root_inst,l_host,l_port);
    }
    
    @Override
    public synchronized boolean connect()
    {
        boolean result=false;
        
        try
        {
            // An open socket is reused, so calling connect again while connected only returns
            // true; one the connector closed (the peer went away) is replaced.
            if(null==socket||socket.isClosed())
            {
                long timestamp=System.currentTimeMillis();
                socket=new Socket();
                // Blocks for at most SOCKET_TIMEOUT, 15000 ms; a timeout or refusal lands in the
                // catch.
                socket.connect(new InetSocketAddress(host,port),SOCKET_TIMEOUT);
                root_inst.log(ELogType.INF,toString(),"connected to "+host+"["+Long.toString(System.currentTimeMillis()-timestamp)+"ms]");
                connector=new TCPConnector(root_inst,socket,handler);
            }

            result=true;
        }
        catch(Exception ex)
        {
            // Logged only when the configured level's id is at or above DEBUG's id.
            if(ELogLevel.DEBUG.get_id()<=root_inst.get_log().get_level().get_id())
                root_inst.log(ELogType.INF,toString(),"can't connect, ex:"+ex.toString());
            
            // Clears any half-built socket, so the next connect starts over.
            disconnect();
        }

        return result;
    }
    
    @Override
    public void disconnect()
    {
        try
        {
            // TCPConnector.close closes the socket and clears its enabled flag, which ends its
            // read loop.
            if(null!=connector)
                connector.close();
            
            Thread.sleep(10);
            
            if(null!=socket)
            {
                try
                {
                    socket.close();
                    root_inst.log(ELogType.INF,toString(),"disconnected");
                }
                catch(Exception e) {}
            }
            
            // A null socket makes the next connect open a new one.
            socket=null;
        }
        catch(Exception ex) {}
    }
}

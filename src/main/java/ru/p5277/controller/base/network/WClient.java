/*
 * Client variant that runs over a WSocket built on a WUDPLayer to host and port, with a WConnector
 * feeding the inherited handler. It mirrors TCPClient, except that connect reuses the socket
 * whenever the field is non-null. Only disconnect makes the next connect build a new one.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.wnet.WSocket;
import ru.p5277.wnet.WUDPLayer;

public class WClient extends Client
{
    private WSocket socket=null;
    
    
    public WClient(c5277_instance l_root_inst,String l_host,int l_port)
    {
        super(l_root_inst,l_host,l_port);
    }
    
    @Override
    public synchronized boolean connect()
    {
        boolean result=false;
        
        try
        {
            if(null==socket)
            {
                long timestamp=System.currentTimeMillis();
                // Any exception from building the socket or the connector goes to the catch, which
                // disconnects.
                socket=new WSocket(new WUDPLayer(host,port),true);
                root_inst.log(ELogType.INF,toString(),"connected to "+host+"["+Long.toString(System.currentTimeMillis()-timestamp)+"ms]");
                connector=new WConnector(root_inst,socket,handler);
            }

            result=true;
        }
        catch(Exception ex)
        {
            // Logged only when the configured level's id is at or above DEBUG's id.
            if(ELogLevel.DEBUG.get_id()<=root_inst.get_log().get_level().get_id())
                root_inst.log(ELogType.INF,toString(),"can't connect, ex:"+ex.toString());
            
            disconnect();
        }

        return result;
    }
    
    @Override
    public void disconnect()
    {
        try
        {
            // The connector is closed first, then after a 10 ms pause the socket.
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
            
            // A null socket makes the next connect build a fresh one.
            socket=null;
        }
        catch(Exception ex) {}
    }
}

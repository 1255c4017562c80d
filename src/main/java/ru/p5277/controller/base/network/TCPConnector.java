/*
 * Reader and writer for one TCP socket. The thread started in the constructor keeps calling the
 * handler's recv with the socket's input stream, one packet per call. Read timeouts are logged and
 * the loop goes on. A false return, a parse error, end of stream or any other exception ends the
 * loop and closes the socket. send writes and logs a packet, and other threads can call it while
 * the loop is reading.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.ParseException;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class TCPConnector extends Connector
{
    /**
     * Read timeout in milliseconds set on the socket; a quiet peer causes a SocketTimeoutException
     * every 30 s.
     */
    public static final int SOCKET_TIMEOUT=30000;
    
    private Socket socket=null;
    private RecvHandler handler;
    
    
    public TCPConnector(c5277_instance l_root_inst,Socket l_socket,RecvHandler l_handler) throws IOException
    {
        super(l_root_inst,l_handler);
        setName("TCP connector");
        socket=l_socket;
        socket.setSoTimeout(SOCKET_TIMEOUT);
        handler=l_handler;
        // The receive loop starts here, so socket and handler must already be set.
        start();
    }

    @Override
    public void run()
    {
        try
        {
            // isConnected stays true after the peer goes away, so the loop ends through recv
            // throwing or returning false, or through close.
            while(enabled && null!=socket && socket.isConnected())
            {
                Thread.sleep(10);
                
                try
                {
                    if(!handler.recv(socket.getInputStream(),socket.getRemoteSocketAddress(),this))
                    {
                        root_inst.log(ELogType.DBG,toString(),"Connection closed by application");
                        break;
                    }
                }
                catch(SocketTimeoutException ex)
                {
                    // A read timeout only means no data arrived, so the connection is kept.
                    root_inst.log(ELogType.DBG,toString(),"timeout");
                }
            }

            root_inst.log(ELogType.DBG,toString(),"while done, socket:"+(null==socket?"null":socket.toString()));
        }
        catch(ParseException ex)
        {
            root_inst.log(ELogType.DBG,toString(),"connection closed[parse exception]");
        }
        catch(EOFException ex)
        {
            root_inst.log(ELogType.DBG,toString(),"connection closed[EOF]");
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.DBG,toString(),"connection closed by exception");
            root_inst.log(ELogType.ERR,ex);
        }
        
        // Reached on every exit path, so the socket is closed and enabled cleared however the loop
        // ended.
        close();
    }
    
    @Override
    public void close()
    {
        try
        {
            socket.close();
        }
        catch(Exception ex) {}

        // After close, send does nothing because it checks socket for null.
        socket=null;
        enabled=false;
    }
    
    @Override
    public void send(wPacket l_packet) throws Exception
    {
        // A null packet, such as a null result from a function manager, sends nothing.
        if(null!=socket && null!=l_packet)
        {
            long timestamp=System.currentTimeMillis();

            l_packet.write(socket.getOutputStream());
            socket.getOutputStream().flush();
            
            long delta=System.currentTimeMillis()-timestamp;

            if(root_inst.is_protocol_logging())
            {
                // with remote logging on, the log payload is replaced by an empty entry before dumping the packet
                if(root_inst.get_log().get_remote_logging() && l_packet.get_body().contains(wDict.DATA))
                {
                    // The LOG entry is replaced by an empty one with the same key, so the logged
                    // JSON leaves out the log contents. The packet was already written, so what
                    // went out is unchanged.
                    wObject wdata=l_packet.get_body().get(wDict.DATA);
                    
                    if(wdata.contains(wDict.LOG))
                        wdata.put(new wObject(wDict.LOG));
                }
                
                root_inst.log(ELogType.DBG,"TCP>"+l_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]"+l_packet.get_body().toJSON(wDict.ACTION));
            }
            else
                root_inst.log(ELogType.DBG,"TCP>"+l_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]");
        }
    }
    
    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}

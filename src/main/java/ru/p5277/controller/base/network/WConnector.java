/*
 * Runs a thread that reads incoming data from a WSocket and hands it to a RecvHandler, and writes
 * wPacket replies back on the same socket. The constructor sets the read timeout and starts the
 * thread itself, so the socket must be ready before construction. run keeps calling handler.recv
 * until the handler returns false, the socket closes, enabled is cleared or an exception ends the
 * loop, then calls close. close nulls the socket, and send checks for a null socket, so after
 * close it writes nothing.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.wnet.WSocket;
import ru.p5277.wnet.WUDPLayer;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class WConnector extends Connector
{
    /**
     * Read timeout in milliseconds for set_so_timeout; a read that waits longer raises
     * SocketTimeoutException, which run logs before it keeps looping.
     */
    public final static int SOCKET_TIMEOUT = 30000;
    private WSocket socket;
    private RecvHandler handler;
    
    public WConnector(c5277_instance l_root_inst, WSocket l_socket, RecvHandler l_handler) throws IOException 
    {
        super(l_root_inst, l_handler);
        setName("TCP connector");
        socket = l_socket;
        socket.set_so_timeout(SOCKET_TIMEOUT);
        handler = l_handler;
        
        // start comes last, after socket and handler are assigned, because run reads both fields.
        start();
    }
    
    @Override
    public void run()
    {
        try
        {
            while(enabled && (null != socket) && !socket.is_closed())
            {
                Thread.sleep(10);
                try
                {
                    // The remote address comes from casting the socket's layer to WUDPLayer; a
                    // layer of another type throws ClassCastException, which the outer Exception
                    // handler catches, ending the loop.
                    if(!handler.recv(socket.getInputStream(), ((WUDPLayer)socket.get_layer()).getRemoteSocketAddress(), this))
                    {
                        root_inst.log(ELogType.DBG, toString(), "Connection closed by application");
                        break;
                    }
                }
                catch(SocketTimeoutException ex)
                {
                    // A timeout only means no data arrived within SOCKET_TIMEOUT, so the loop goes
                    // on and calls recv again.
                    root_inst.log(ELogType.DBG, toString(), "timeout");
                }
            }
            root_inst.log(ELogType.DBG, toString(), "while done, socket:" + (null == socket ? "null" : socket.toString()));
        }
        catch(ParseException ex)
        {
            root_inst.log(ELogType.DBG, toString(), "connection closed[parse exception]");
        }
        catch(EOFException ex)
        {
            root_inst.log(ELogType.DBG, toString(), "connection closed[EOF]");
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.DBG, toString(), "connection closed by exception");
            root_inst.log(ELogType.ERR, ex);
        }
        
        // Reached after the loop exits and after each caught exception, so the thread closes the
        // socket on those paths before ending.
        close();
    }
    
    @Override
    public void close()
    {
        // Exceptions from closing are swallowed so that socket and enabled are still reset.
        try{socket.close();}catch(Exception ex){}
        socket = null;
        enabled = false;
    }
    
    @Override
    public void send(wPacket l_packet) throws Exception
    {
        if((null != socket) && (null != l_packet))
        {
            // Only the write and flush are timed; delta, in milliseconds, goes into the log line.
            long timestamp = System.currentTimeMillis();
            l_packet.write(socket.getOutputStream());
            socket.getOutputStream().flush();
            long delta = System.currentTimeMillis() - timestamp;
            
            if(root_inst.is_protocol_logging())
            {
                // With remote logging on and a DATA entry holding LOG, a new wObject keyed by LOG
                // is put into DATA. This happens after the packet was written, so the sent bytes
                // are unchanged but the packet object and the logged JSON are.
                if(root_inst.get_log().get_remote_logging() && l_packet.get_body().contains(wDict.DATA))
                {
                    wObject wdata = l_packet.get_body().get(wDict.DATA);
                    if(wdata.contains(wDict.LOG))
                    {
                        wdata.put(new wObject(wDict.LOG));
                    }
                }
                
                // With protocol logging on, the line also carries the body JSON from toJSON with
                // wDict.ACTION; otherwise only the packet summary and the timing are logged.
                root_inst.log(ELogType.DBG, "TCP>" + l_packet.toString(EProtocolCode.ABSENT) + "[" + Long.toString(delta) + "ms]" 
                               + l_packet.get_body().toJSON(wDict.ACTION));
            }
            else
            {
                root_inst.log(ELogType.DBG, "TCP>" + l_packet.toString(EProtocolCode.ABSENT) + "[" + Long.toString(delta) + "ms]");
            }
        }
    }
    
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName();
    }
    
}

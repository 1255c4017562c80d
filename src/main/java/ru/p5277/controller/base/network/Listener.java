/*
 * Accept thread for TCPServer. It blocks on the shared selector, and for each acceptable key it
 * accepts the connection, switches it to blocking mode and hands its socket to a new TCPConnector
 * that reads through the shared handler. TCPServer starts several of these on one selector.
 * shutdown only clears the flag, which is checked when select returns.
 */
package ru.p5277.controller.base.network;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import ru.p5277.controller.base.c5277_instance;

public class Listener extends Thread
{
    private Selector selector;
    private c5277_instance root_inst;
    private TCPServer server;
    private boolean enabled=true;
    private RecvHandler handler;
    
    
    public Listener(c5277_instance l_root_inst,TCPServer l_server,Selector l_accept_selector,RecvHandler l_handler)
    {
        setName("Network listener");
        root_inst=l_root_inst;
        selector=l_accept_selector;
        server=l_server;
        handler=l_handler;
    }
    
    @Override
    public void run()
    {
        while(enabled)
        {
            try
            {
                Thread.sleep(10);
                // Blocks until at least one key is ready, and may return 0 when woken with nothing
                // selected.
                int num=selector.select();

                if(0!=num)
                {
                    Iterator<SelectionKey> it=selector.selectedKeys().iterator();

                    while(enabled && it.hasNext())
                    {
                        SelectionKey key=it.next();
                        // The key must be removed from the selected set, or the next select would
                        // report it again.
                        it.remove();

                        if(key.isValid() && key.isAcceptable())
                        {
                            SocketChannel channel=((ServerSocketChannel)key.channel()).accept();
                            // Socket streams of a channel throw IllegalBlockingModeException in
                            // non-blocking mode, so the channel is made blocking before
                            // TCPConnector reads through them.
                            channel.configureBlocking(true);
                            TCPConnector receiver=new TCPConnector(root_inst,channel.socket(),handler);
                            receiver.start();
                        }
                    }
                }
            }
            catch(Exception ex) {}
        }
    }
    
    public void shutdown()
    {
        enabled=false;
    }
}

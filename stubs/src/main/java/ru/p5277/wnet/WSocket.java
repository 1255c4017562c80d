// Replacement of the outside UDP stream library (ru.p5277.wnet): a byte stream over the datagrams of a WUDPLayer.
package ru.p5277.wnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class WSocket
{
    private final WUDPLayer layer;
    private final InputStream input = new DatagramInput();
    private final OutputStream output = new DatagramOutput();
    private volatile boolean closed = false;

    public WSocket(WUDPLayer l_layer, boolean l_client) throws Exception
    {
        layer = l_layer;
    }

    public InputStream getInputStream() throws IOException
    {
        return input;
    }

    public OutputStream getOutputStream() throws IOException
    {
        return output;
    }

    public void set_so_timeout(int l_timeout) throws IOException
    {
        layer.set_so_timeout(l_timeout);
    }

    public boolean is_closed()
    {
        return closed || layer.is_closed();
    }

    public Object get_layer()
    {
        return layer;
    }

    public void close() throws IOException
    {
        closed = true;
        layer.close();
    }

    @Override
    public String toString()
    {
        return "WSocket[" + layer.getRemoteSocketAddress() + (is_closed() ? " closed]" : "]");
    }

    // Reads the received datagrams one after another as one stream.
    private class DatagramInput extends InputStream
    {
        private final byte[] buffer = new byte[WUDPLayer.DATAGRAM_SIZE];
        private int pos = 0;
        private int length = 0;

        // Returns false at the end of the stream (socket closed).
        private boolean fill() throws IOException
        {
            while(pos >= length)
            {
                if(is_closed())
                {
                    return false;
                }
                try
                {
                    length = layer.receive(buffer);
                    pos = 0;
                }
                catch(SocketException ex)
                {
                    if(is_closed())
                    {
                        return false;
                    }
                    throw ex;
                }
            }
            return true;
        }

        @Override
        public synchronized int read() throws IOException
        {
            return fill() ? (buffer[pos++] & 0xff) : -1;
        }

        @Override
        public synchronized int read(byte[] l_data, int l_offset, int l_length) throws IOException
        {
            if(0 == l_length)
            {
                return 0;
            }
            if(!fill())
            {
                return -1;
            }
            int count = Math.min(l_length, length - pos);
            System.arraycopy(buffer, pos, l_data, l_offset, count);
            pos += count;
            return count;
        }

        @Override
        public void close() throws IOException
        {
            WSocket.this.close();
        }
    }

    // Collects what is written and sends it as one datagram on flush().
    private class DatagramOutput extends OutputStream
    {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int l_byte) throws IOException
        {
            buffer.write(l_byte);
        }

        @Override
        public synchronized void write(byte[] l_data, int l_offset, int l_length) throws IOException
        {
            buffer.write(l_data, l_offset, l_length);
        }

        @Override
        public synchronized void flush() throws IOException
        {
            if(0 == buffer.size())
            {
                return;
            }
            if(is_closed())
            {
                buffer.reset();
                throw new SocketException("socket closed");
            }
            byte[] data = buffer.toByteArray();
            buffer.reset();
            layer.send(data, data.length);
        }

        @Override
        public void close() throws IOException
        {
            WSocket.this.close();
        }
    }
}

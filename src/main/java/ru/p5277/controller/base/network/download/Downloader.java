/*
 * Runs as a daemon thread that builds a byte array of the announced length from consecutive
 * DOWNLOAD requests of at most BLOCK_SIZE bytes each. Each request goes through the communicator's
 * current client with the current session id. A failed block is retried after a pause that
 * shutdown() can cut short. When every attempt for a block fails, the loop stops and the last
 * exception goes to timeout(). On success the data is written to the output file, if one is set,
 * then kept for get_data and passed to done().
 */
package ru.p5277.controller.base.network.download;

import c5277_interfaces.enums.ELogType;

import java.io.File;
import java.io.FileOutputStream;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.network.Client;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

/**
 * Fetches one download (id and length from DOWNLOAD_INIT) in blocks through the communicator's
 * client and session, trying each block RETRIES times. Ends with handler done(data), timeout(last
 * exception) or, after shutdown(), cancelled(). The handler is read only then: subclasses set it
 * after the constructor.
 */
public class Downloader extends Thread
{
    public static final int BLOCK_SIZE = 16384;
    public static final int RETRIES = 3;
    public static final long RETRY_PAUSE = 1000;

    protected c5277_instance root_inst;
    protected DownloadHandler handler;
    /**
     * These flags are volatile because shutdown() and is_success() may run on other threads than
     * run().
     */
    protected volatile boolean success = false;
    protected volatile boolean shutdown_request = false;

    private final long id;
    private final int length;
    /**
     * Used only to wait between retries and to wake that wait on shutdown().
     */
    private final Object monitor = new Object();
    private File output_file = null;
    private byte[] data = null;

    public Downloader(c5277_instance l_root_inst, long l_id, int l_length, DownloadHandler l_handler)
    {
        root_inst = l_root_inst;
        id = l_id;
        length = l_length;
        handler = l_handler;
        setName("Downloader " + l_id);
        setDaemon(true);
    }

    /**
     * Call this before start(): the field is not volatile, and run() reads it only after every
     * block has arrived.
     */
    public void set_output_file(File l_file)
    {
        output_file = l_file;
    }

    public boolean is_success()
    {
        return success;
    }

    /**
     * This is null until run() succeeds. data is assigned before the volatile success flag, so a
     * caller that sees is_success() true also sees the array.
     */
    public byte[] get_data()
    {
        return data;
    }

    public void shutdown()
    {
        // The flag is set before the notify, and pause() tests it under the same monitor. A
        // shutdown that lands between pause's check and its wait still wakes it, because the
        // notify must wait for that lock.
        shutdown_request = true;
        synchronized(monitor)
        {
            monitor.notifyAll();
        }
    }

    @Override
    public void run()
    {
        // Math.max avoids a negative array size. With length 0 the loop is skipped and the
        // download succeeds at once with an empty array.
        byte[] result = new byte[Math.max(0, length)];
        int offset = 0;
        // This exception is reported only when no block failed and the length is short, which
        // happens for a negative length: the loop is skipped and 0 > length sends it to timeout().
        Exception last_ex = new Exception("bad length " + length);
        while(offset < length && !shutdown_request)
        {
            byte[] block = null;
            // Up to RETRIES attempts per block; the first runs at once, later ones after pause().
            // For example, three failures at offset 32768 end the loop with offset still 32768.
            for(int attempt = 0; attempt < RETRIES && null == block && !shutdown_request; attempt++)
            {
                if(0 != attempt)
                {
                    pause();
                }
                try
                {
                    // The last request asks only for the remainder. For length 40000 the requests
                    // are 16384, 16384 and 7232 bytes.
                    block = fetch(offset, Math.min(BLOCK_SIZE, length - offset));
                }
                catch(Exception ex)
                {
                    last_ex = ex;
                }
            }
            if(null == block)
            {
                break;
            }
            // A short reply is accepted: offset advances by what actually arrived, and the next
            // request starts there.
            System.arraycopy(block, 0, result, offset, block.length);
            offset += block.length;
        }

        // Cancellation wins even if every block had arrived, as long as shutdown() ran before this
        // check. data then stays null.
        if(shutdown_request)
        {
            root_inst.log(ELogType.INF, toString(), "cancelled");
            if(null != handler)
            {
                handler.cancelled();
            }
            return;
        }
        try
        {
            // offset < length means a block gave up, and last_ex holds the failure of its final
            // attempt.
            if(offset < length || 0 > length)
            {
                throw last_ex;
            }
            if(null != output_file)
            {
                // A failed file write is reported through timeout(), like a network failure, and
                // data stays null.
                try(FileOutputStream fos = new FileOutputStream(output_file))
                {
                    fos.write(result);
                }
            }
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR, toString(), "failed at " + offset + " of " + length + ": " + ex.getMessage());
            if(null != handler)
            {
                handler.timeout(ex);
            }
            return;
        }
        data = result;
        success = true;
        if(null != handler)
        {
            handler.done(result);
        }
    }

    // One DOWNLOAD request; any answer but OK with 1..l_length bytes throws.
    private byte[] fetch(int l_offset, int l_length) throws Exception
    {
        // Client and session are fetched again on each attempt, so a client or session replaced
        // between retries is used by the next request.
        Client client = root_inst.get_communicator().get_client();
        Session session = root_inst.get_communicator().get_session();
        Long session_id = session.get_id();
        if(null == session_id)
        {
            throw new Exception("no session");
        }
        if(!client.connect())
        {
            throw new Exception("can't connect");
        }

        wObject w_body = new wObject(wDict.BODY);
        w_body.add(new wNumber(wDict.SESSION_ID, session_id));
        w_body.add(new wNumber(wDict.ID, id));
        w_body.add(new wNumber(wDict.OFFSET, l_offset));
        w_body.add(new wNumber(wDict.LENGTH, l_length));
        wPacket reqv_packet = new wPacket((short)2, client.get_seq_num(), EProtocolCode.DOWNLOAD);
        reqv_packet.set_body(w_body);

        wPacket resp_packet = client.communicate(reqv_packet);
        EProtocolCode code = EProtocolCode.fromId(resp_packet.get_code());
        if(EProtocolCode.OK != code)
        {
            // Only an UNAVAILABLE reply disconnects the client, so the next attempt calls
            // connect() on a disconnected client.
            if(EProtocolCode.UNAVAILABLE == code)
            {
                client.disconnect();
            }
            throw new Exception("DOWNLOAD id:" + id + " offset:" + l_offset + " reply:" + code);
        }
        wObject w_data = resp_packet.get_body().get(wDict.DATA);
        byte[] block = null == w_data ? null : w_data.getBytes();
        // An empty block is rejected, because run() would otherwise never advance the offset. A
        // block larger than requested is rejected, because it could overrun the result array.
        if(null == block || 0 == block.length || l_length < block.length)
        {
            throw new Exception("DOWNLOAD id:" + id + " offset:" + l_offset + ": no data");
        }
        return block;
    }

    private void pause()
    {
        synchronized(monitor)
        {
            // An interrupt only ends the pause early; the interrupt is swallowed, and the attempt
            // loop goes on.
            try
            {
                // The wait is skipped if shutdown() has already run, so cancellation is not
                // delayed by RETRY_PAUSE.
                if(!shutdown_request)
                {
                    monitor.wait(RETRY_PAUSE);
                }
            }
            catch(InterruptedException ex)
            {
            }
        }
    }

    @Override
    public String toString()
    {
        return "Downloader " + id;
    }
}

// Stand-in for the cloud server (a server that commands controllers): sessions, echoes, downloads and informs on localhost, UDP and TCP.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class CloudServer
{
    public static final int PORT = 52770;

    private final File folder;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Properties registrations = new Properties();         // serial (hex) -> key
    private final HashMap<Long, Long> sessions = new HashMap<>();       // session id -> serial
    private final HashMap<Long, Object> connections = new HashMap<>();  // serial -> SocketAddress (UDP) or Socket (TCP)
    private final HashMap<Long, LinkedList<wObject>> reported = new HashMap<>();
    private final HashMap<Long, byte[]> contents = new HashMap<>();
    private final HashMap<Long, wObject> log_settings = new HashMap<>();   // serial -> LOGGING, LOG_LEVEL given in informs
    private final LinkedList<wObject> libraries = new LinkedList<>();
    private final HashMap<Short, wPacket> replies = new HashMap<>();    // awaited inform sn -> reply
    private final LinkedList<Socket> tcp_sockets = new LinkedList<>();
    private long content_id_cntr = 1;
    private short inform_sn = 0;
    private Long last_login_serial = null;
    private DatagramSocket udp_socket;
    private ServerSocket server_socket;
    private volatile boolean enabled = false;

    public CloudServer(File l_folder, int l_port)
    {
        folder = l_folder;
        port = l_port;
    }

    public static void main(String[] l_args) throws Exception
    {
        new CloudServer(new File(0 < l_args.length ? l_args[0] : "."), PORT).start();
    }

    public void start() throws Exception
    {
        folder.mkdirs();
        File file = new File(folder, "registrations.properties");
        if(file.exists())
        {
            try(InputStream is = new FileInputStream(file))
            {
                registrations.load(is);
            }
        }
        pack_libraries();
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        udp_socket = new DatagramSocket(address);
        server_socket = new ServerSocket();
        server_socket.setReuseAddress(true);
        server_socket.bind(address);
        enabled = true;
        new Thread("CloudServer UDP")
        {
            @Override
            public void run()
            {
                udp_loop();
            }
        }.start();
        new Thread("CloudServer TCP")
        {
            @Override
            public void run()
            {
                tcp_loop(null);
            }
        }.start();
        print("started on " + address + ", folder " + folder.getAbsolutePath() + ", " + libraries.size() + " libraries");
    }

    public void stop()
    {
        enabled = false;
        try{udp_socket.close();}catch(Exception ex){}
        try{server_socket.close();}catch(Exception ex){}
        synchronized(tcp_sockets)
        {
            for(Socket socket : tcp_sockets)
            {
                try{socket.close();}catch(Exception ex){}
            }
        }
        print("stopped");
    }

    private void print(String l_text)
    {
        System.out.println(String.format("%tT.%<tL %s", System.currentTimeMillis(), l_text));
    }

    private void udp_loop()
    {
        byte[] buffer = new byte[65535];
        while(enabled)
        {
            try
            {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                udp_socket.receive(datagram);
                wPacket reply = handle(new wPacket(new ByteArrayInputStream(buffer, 0, datagram.getLength())), datagram.getSocketAddress());
                if(null != reply)
                {
                    send(datagram.getSocketAddress(), reply);
                }
            }
            catch(Exception ex)
            {
                if(enabled) print("UDP: " + ex);
            }
        }
    }

    // With no socket: accepts connections, each read by its own thread; with a socket: reads its packets until it closes.
    private void tcp_loop(Socket l_socket)
    {
        try
        {
            while(null == l_socket)
            {
                final Socket socket = server_socket.accept();
                synchronized(tcp_sockets)
                {
                    tcp_sockets.add(socket);
                }
                print("TCP connection from " + socket.getRemoteSocketAddress());
                new Thread("CloudServer TCP " + socket.getRemoteSocketAddress())
                {
                    @Override
                    public void run()
                    {
                        tcp_loop(socket);
                    }
                }.start();
            }
            InputStream is = new BufferedInputStream(l_socket.getInputStream());
            while(enabled)
            {
                wPacket reply = handle(new wPacket(is), l_socket);
                if(null != reply)
                {
                    send(l_socket, reply);
                }
            }
        }
        catch(Exception ex)
        {
            if(enabled) print("TCP " + (null == l_socket ? "accept" : l_socket.getRemoteSocketAddress()) + " closed: " + ex);
        }
        if(null != l_socket)
        {
            try{l_socket.close();}catch(Exception ex){}
            synchronized(tcp_sockets)
            {
                tcp_sockets.remove(l_socket);
            }
        }
    }

    private void send(Object l_connection, wPacket l_packet) throws Exception
    {
        if(l_connection instanceof Socket)
        {
            synchronized(l_connection)
            {
                l_packet.write(((Socket)l_connection).getOutputStream());
            }
        }
        else
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            l_packet.write(baos);
            udp_socket.send(new DatagramPacket(baos.toByteArray(), baos.size(), (SocketAddress)l_connection));
        }
    }

    private wPacket reply(EProtocolCode l_code, wObject... l_items)
    {
        wPacket result = new wPacket(l_code);
        for(wObject item : l_items)
        {
            result.get_body().add(item);
        }
        return result;
    }

    private wPacket handle(wPacket l_packet, Object l_connection)
    {
        if(!l_packet.is_request())
        {
            synchronized(replies)
            {
                if(replies.containsKey(l_packet.get_sn()))
                {
                    replies.put(l_packet.get_sn(), l_packet);
                    replies.notifyAll();
                }
            }
            return null;
        }
        EProtocolCode code = EProtocolCode.fromId(l_packet.get_code());
        wObject body = l_packet.get_body();
        wPacket result;
        try
        {
            Long serial = null;
            synchronized(this)
            {
                if(body.contains(wDict.SESSION_ID) && null != (serial = sessions.get(body.get(wDict.SESSION_ID).getLong())))
                {
                    connections.put(serial, l_connection);
                }
            }
            if(null == serial && (EProtocolCode.CNTR_ECHO == code || EProtocolCode.DOWNLOAD_INIT == code || EProtocolCode.DOWNLOAD == code))
            {
                print(code + ": invalid session " + body.toJSON(null));
                result = reply(EProtocolCode.INVALID_SESSION);
            }
            else switch(code)
            {
                case CNTR_REGISTRATE: result = registrate(body); break;
                case CNTR_LOGIN: result = login(body, l_connection); break;
                case CNTR_ECHO: result = echo(serial, body); break;
                case CNTR_LOGOUT: result = logout(body); break;
                case DOWNLOAD_INIT: result = download_init(body); break;
                case DOWNLOAD: result = download(body); break;
                default:
                    print("unsupported request " + (l_packet.get_code() & 0xffff));
                    result = reply(EProtocolCode.UNSUPPORTED);
            }
        }
        catch(Exception ex)
        {
            print(code + " failed: " + ex + " " + body.toJSON(null));
            result = reply(EProtocolCode.FAULT);
        }
        result.set_sn(l_packet.get_sn());
        return result;
    }

    private wPacket registrate(wObject l_body) throws Exception
    {
        byte[] key = new byte[16];
        random.nextBytes(key);
        String serial;
        synchronized(this)
        {
            do
            {
                serial = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            }
            while(registrations.containsKey(serial));
            registrations.setProperty(serial, HexFormat.of().formatHex(key));
            try(FileOutputStream fos = new FileOutputStream(new File(folder, "registrations.properties")))
            {
                registrations.store(fos, "serial (hex) = key");
            }
        }
        print("REGISTRATE serial=" + serial + " " + l_body.toJSON(null));
        return reply(EProtocolCode.OK, new wString(wDict.SERIAL, serial), new wString(wDict.KEY, HexFormat.of().formatHex(key)));
    }

    private wPacket login(wObject l_body, Object l_connection) throws Exception
    {
        long serial = l_body.get(wDict.SERIAL).getLong();
        byte[] hash = l_body.get(wDict.HASH).getBytes();
        String key = registrations.getProperty(Long.toHexString(serial));
        if(null == key || null == hash
           || !MessageDigest.isEqual(hash, MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))))
        {
            print("LOGIN serial=" + Long.toHexString(serial) + " refused: " + (null == key ? "unknown serial" : "wrong hash"));
            return reply(EProtocolCode.ACCESS_DENIED);
        }
        long session_id = random.nextLong() & Long.MAX_VALUE;
        synchronized(this)
        {
            sessions.values().remove(serial);
            sessions.put(session_id, serial);
            connections.put(serial, l_connection);
            if(!reported.containsKey(serial))
            {
                reported.put(serial, new LinkedList<>());
            }
            last_login_serial = serial;
        }
        print("LOGIN serial=" + Long.toHexString(serial) + " session=" + session_id + " via " + l_connection + " " + l_body.toJSON(wDict.HASH));
        return reply(EProtocolCode.OK, new wNumber(wDict.SESSION_ID, session_id), new wNumber(wDict.TIME, System.currentTimeMillis()));
    }

    private wPacket echo(long l_serial, wObject l_body)
    {
        wObject data = l_body.get(wDict.DATA);
        synchronized(this)
        {
            for(String key : new String[]{wDict.ORDERS, wDict.MESSAGES})
            {
                if(null != data && data.contains(key))
                {
                    reported.get(l_serial).addAll(data.get(key).getItems());
                }
            }
        }
        print("ECHO serial=" + Long.toHexString(l_serial) + " " + l_body.toJSON(wDict.SESSION_ID));
        wPacket result = reply(EProtocolCode.OK, new wNumber(wDict.TIME, System.currentTimeMillis()));
        synchronized(this)
        {
            // the logging settings of the last informs go back in every echo reply
            if(log_settings.containsKey(l_serial))
            {
                for(wObject item : log_settings.get(l_serial).getItems())
                {
                    result.get_body().add(item);
                }
            }
        }
        return result;
    }

    private wPacket logout(wObject l_body)
    {
        Long serial;
        synchronized(this)
        {
            serial = (l_body.contains(wDict.SESSION_ID) ? sessions.remove(l_body.get(wDict.SESSION_ID).getLong()) : null);
        }
        print("LOGOUT " + (null == serial ? "of no session " + l_body.toJSON(null) : "serial=" + Long.toHexString(serial)));
        return reply(EProtocolCode.OK);
    }

    // The content is read now, so a file changed on disk is served fresh under a new id.
    private wPacket download_init(wObject l_body) throws Exception
    {
        EContentType ect = EContentType.fromInt(l_body.get(wDict.CONTENT_TYPE_ID).getInteger());
        byte[] data = null;
        if(EContentType.LIBRARIES_INFO == ect)
        {
            wArray info = new wArray(wDict.ITEMS);
            for(wObject item : libraries)
            {
                info.add(item);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            info.write(baos);
            data = baos.toByteArray();
        }
        else
        {
            String name = (EContentType.PROJECT == ect ? "project.dat" : EContentType.SCENARIOS == ect ? "scenarios.dat"
                           : EContentType.LAST_VERSION == ect ? "last_ver.dat" : null);
            File file = (null == name ? null : new File(folder, name));
            data = (null != file && file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        }
        if(null == data)
        {
            print("DOWNLOAD_INIT " + ect + ": absent");
            return reply(EProtocolCode.ABSENT);
        }
        long id = add_content(data);
        print("DOWNLOAD_INIT " + ect + ": id=" + id + " length=" + data.length);
        return reply(EProtocolCode.OK, new wNumber(wDict.ID, id), new wNumber(wDict.LENGTH, data.length));
    }

    private wPacket download(wObject l_body)
    {
        long id = l_body.get(wDict.ID).getLong();
        int offset = l_body.get(wDict.OFFSET).getInteger();
        int length = l_body.get(wDict.LENGTH).getInteger();
        byte[] data;
        synchronized(this)
        {
            data = contents.get(id);
        }
        if(null == data || 0 > offset || offset > data.length || 0 > length)
        {
            print("DOWNLOAD id=" + id + " offset=" + offset + ": absent");
            return reply(EProtocolCode.ABSENT);
        }
        byte[] block = new byte[Math.min(length, data.length - offset)];
        System.arraycopy(data, offset, block, 0, block.length);
        print("DOWNLOAD id=" + id + " offset=" + offset + " length=" + block.length + " of " + data.length);
        return reply(EProtocolCode.OK, new wBytes(wDict.DATA, block));
    }

    // Registers content (e.g. a firmware image) for download; gives its id.
    public synchronized long add_content(byte[] l_data)
    {
        contents.put(content_id_cntr, l_data);
        return content_id_cntr++;
    }

    // Packs each stand-in library class (and its inner classes) found in this class path's standin/lib folder as a jar.
    private void pack_libraries() throws Exception
    {
        URL url = CloudServer.class.getClassLoader().getResource("standin/lib/");
        File[] files = (null != url && "file".equals(url.getProtocol()) ? new File(url.toURI()).listFiles() : null);
        Object[][] libs = {{"StandInDevice", EContentType.DEVICE_LIBRARY, ((1 << 16) + 1) + ".jar"},
                           {"ExecService", EContentType.SERVICE_LIBRARY, "1.jar"},
                           {"BridgeService", EContentType.SERVICE_LIBRARY, "2.jar"},
                           {"EchoInformScript", EContentType.INFORM_SCRIPT, "EchoInformScript.jar"}};
        for(Object[] lib : libs)
        {
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "standin.lib." + lib[0]);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int count = 0;
            try(JarOutputStream jos = new JarOutputStream(baos, manifest))
            {
                for(File file : (null == files ? new File[0] : files))
                {
                    if(file.getName().equals(lib[0] + ".class") || file.getName().startsWith(lib[0] + "$"))
                    {
                        jos.putNextEntry(new JarEntry("standin/lib/" + file.getName()));
                        jos.write(Files.readAllBytes(file.toPath()));
                        jos.closeEntry();
                        count++;
                    }
                }
            }
            if(0 == count)
            {
                print("no class standin.lib." + lib[0] + ", library skipped");
                continue;
            }
            wObject item = new wObject();
            item.add(new wNumber(wDict.ID, add_content(baos.toByteArray())));
            item.add(new wNumber(wDict.TYPE_ID, ((EContentType)lib[1]).get_id()));
            item.add(new wString(wDict.FILENAME, (String)lib[2]));
            item.add(new wNumber(wDict.LENGTH, baos.size()));
            libraries.add(item);
        }
    }

    // Pushes a CNTR_INFORM holding the items of l_body over the controller's last connection; gives the reply, or null after 10 s.
    public wPacket inform(long l_serial, wObject l_body) throws Exception
    {
        Object connection;
        short sn;
        synchronized(this)
        {
            connection = connections.get(l_serial);
            sn = inform_sn++;
            for(wObject item : l_body.getItems())
            {
                if(wDict.LOGGING.equals(item.get_key()) || wDict.LOG_LEVEL.equals(item.get_key()))
                {
                    log_settings.computeIfAbsent(l_serial, k -> new wObject()).put(item);
                }
            }
        }
        if(null == connection)
        {
            throw new IllegalStateException("controller " + Long.toHexString(l_serial) + " never logged in");
        }
        wPacket packet = new wPacket((short)2, sn, EProtocolCode.CNTR_INFORM);
        for(wObject item : l_body.getItems())
        {
            packet.get_body().add(item);
        }
        print("INFORM serial=" + Long.toHexString(l_serial) + " sn=" + sn + " via " + connection + " " + packet.get_body().toJSON(null));
        wPacket result;
        synchronized(replies)
        {
            replies.put(sn, null);
            try
            {
                send(connection, packet);
                long deadline = System.currentTimeMillis() + 10000;
                while(null == replies.get(sn) && System.currentTimeMillis() < deadline)
                {
                    replies.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            }
            finally
            {
                result = replies.remove(sn);
            }
        }
        print("INFORM sn=" + sn + " reply: " + (null == result ? "none" : EProtocolCode.fromId(result.get_code()) + " " + result.get_body().toJSON(null)));
        return result;
    }

    // Every order and inform message the controller reported in its echoes so far, oldest first.
    public synchronized LinkedList<wObject> get_reported(long l_serial)
    {
        return new LinkedList<>(reported.getOrDefault(l_serial, new LinkedList<>()));
    }

    public synchronized Long get_serial_of_last_login()
    {
        return last_login_serial;
    }
}

/*
 * Starts a controller over TCP with serial 1f and key "secret", gives it Kit's project and
 * installs the StandInDevice library, then opens a TCP connection to its client server. ask()
 * writes a packet with the next serial number and reads one reply on that socket, checking that
 * the reply carries the same number. session() logs in with the key's MD5 hash and returns the
 * session id as a body item for later requests. The tests cover discovery over UDP, login and
 * logout, project apply and read, device data and commands, scenario groups and LAN orders.
 */
package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EProcResult;
import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EScenarioParamType;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

/** The local-client functions through the controller's own TCP and UDP servers, as an app on the LAN. */
class LocalClientsTest
{
    @TempDir
    File folder;
    private c5277_instance root_inst;
    private Socket socket;
    /**
     * Request serial number; each ask() uses it and moves it on by one, so replies can be matched
     * to requests.
     */
    private short sn = 1;

    @BeforeEach
    void start() throws Exception
    {
        root_inst = Kit.start(folder, "site_id=0\nprotocol=TCP\nserial=1f\nkey=secret\n", null);   // TCP: the absent cloud server refuses at once, so shutdown does not wait
        root_inst.get_config().set_project(new Project(root_inst, Kit.project(1)));
        root_inst.get_config().save();
        Kit.install(root_inst, EContentType.DEVICE_LIBRARY, "65537.jar", standin.lib.StandInDevice.class);
        // Connects to the port the controller's TCP server reports, and limits each read to 5 s.
        socket = new Socket("127.0.0.1", root_inst.get_tcp_server().get_port());
        socket.setSoTimeout(5000);
    }

    @AfterEach
    void stop() throws Exception
    {
        socket.close();
        root_inst.shutdown();
    }

    private wPacket ask(EProtocolCode l_code, wObject... l_items) throws Exception
    {
        wPacket request = new wPacket((short)2, sn++, l_code);
        for(wObject item : l_items)
        {
            request.get_body().add(item);
        }
        request.write(socket.getOutputStream());
        wPacket reply = new wPacket(socket.getInputStream());
        assertEquals(request.get_sn(), reply.get_sn());
        return reply;
    }

    private static void code(EProtocolCode l_expected, wPacket l_reply)
    {
        assertEquals(l_expected, EProtocolCode.fromId(l_reply.get_code()));
    }

    private wPacket login(byte[] l_hash) throws Exception
    {
        // 0x1f matches "serial=1f" from the properties.
        return ask(EProtocolCode.LOGIN, new wNumber(wDict.SERIAL, 0x1f), new wBytes(wDict.HASH, l_hash));
    }

    /** LOGIN with MD5 of the key: OK, the session and the locations. */
    private wNumber session() throws Exception
    {
        wPacket reply = login(MessageDigest.getInstance("MD5").digest("secret".getBytes("UTF-8")));
        code(EProtocolCode.OK, reply);
        // Kit.project() has two locations, which the login reply must list.
        assertEquals(2, reply.get_body().get(wDict.LOCATIONS).getItems().size());
        return new wNumber(wDict.SESSION_ID, reply.get_body().get(wDict.SESSION_ID).getLong());
    }

    private static wNumber id(long l_id)
    {
        return new wNumber(wDict.ID, l_id);
    }

    @Test
    void discovery_login_echo_logout() throws Exception
    {
        try(DatagramSocket ds = new DatagramSocket())
        {
            ds.setSoTimeout(5000);
            InetSocketAddress udp = new InetSocketAddress("127.0.0.1", c5277_instance.CLIENT_UDP_PORT);
            ds.send(new DatagramPacket(new byte[3], 3, udp));   // a bad datagram leaves the server serving
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Serial number 9 must come back in the reply, proving the reply matches this request
            // and not the bad datagram.
            new wPacket((short)2, (short)9, EProtocolCode.CNTR_DISCOVERY).write(buf);
            ds.send(new DatagramPacket(buf.toByteArray(), buf.size(), udp));
            // 65536 bytes can hold any UDP datagram.
            DatagramPacket dp = new DatagramPacket(new byte[65536], 65536);
            ds.receive(dp);
            wPacket reply = new wPacket(new ByteArrayInputStream(dp.getData(), 0, dp.getLength()));
            code(EProtocolCode.OK, reply);
            assertEquals(9, reply.get_sn());
            assertEquals(0x1f, reply.get_body().get(wDict.SERIAL).getLong());
            assertEquals(EControllerType.CONTROLLER.get_id(), reply.get_body().get(wDict.TYPE_ID).getInteger());
            assertEquals(root_inst.get_tcp_server().get_port(), reply.get_body().get(wDict.PORT).getInteger());
        }

        // 16 zero bytes are not the key's MD5 hash, so the login is refused.
        code(EProtocolCode.ACCESS_DENIED, login(new byte[16]));
        wNumber session = session();

        code(EProtocolCode.OK, ask(EProtocolCode.CNTR_ECHO, session));
        // An echo without a session id is refused as an invalid session.
        code(EProtocolCode.INVALID_SESSION, ask(EProtocolCode.CNTR_ECHO));
        code(EProtocolCode.OK, ask(EProtocolCode.LOGOUT, session));
        code(EProtocolCode.INVALID_SESSION, ask(EProtocolCode.CNTR_ECHO, session));
    }

    @Test
    void project_apply_read_and_restart() throws Exception
    {
        wNumber session = session();
        wObject w_project = Kit.project(2);
        // Adds a third location with no devices, so the stored project differs from the one loaded
        // at start.
        w_project.get(wDict.LOCATIONS).add(Kit.item(null, 3));
        // The expected form is built from the request before it is sent.
        wObject expected = new Project(root_inst, w_project).get_wobjs(false, false);
        code(EProtocolCode.OK, ask(EProtocolCode.PROJECT_APPLY, session, w_project));

        wPacket reply = ask(EProtocolCode.PROJECT_READ, session);
        code(EProtocolCode.OK, reply);
        wObject read = reply.get_body().get(wDict.PROJECT);
        // The controller gives a project applied over the LAN its own negative timestamp, so that
        // value is copied into the expected object before comparing.
        assertTrue(read.get(wDict.TIMESTAMP).getLong() < 0);
        expected.put(read.get(wDict.TIMESTAMP));
        assertEquals(expected, read);

        // Loading a new Config from the folder checks what a restart would read.
        Config config = new Config(root_inst, folder);
        config.load();
        assertEquals(read, config.get_project().get_wobjs(false, false));
    }

    private wPacket send_command(wNumber l_session, ECommandType l_type, long l_device_id, String l_param) throws Exception
    {
        return ask(EProtocolCode.COMMAND, l_session, new wNumber(wDict.LOCATION_ID, 1), new wNumber(wDict.TYPE_ID, l_type.ordinal()),
                   new wNumber(wDict.DEVICE_ID, l_device_id), new wNumber(wDict.NUM, 1), new wString(wDict.PARAM, l_param));
    }

    /** Channel 1's value of the stand-in device in a location's DATA, or null. */
    private static byte[] channel_1(wObject l_data)
    {
        for(wObject w_device : l_data.get(wDict.DEVICES).getItems())
        {
            if(Kit.STANDIN_DEVICE == w_device.get(wDict.ID).getLong())
            {
                for(wObject w_channel : w_device.get(wDict.CHANNELS).getItems())
                {
                    if(1 == w_channel.get(wDict.NUM).getInteger())
                    {
                        return w_channel.get(wDict.VALUE).getBytes();
                    }
                }
            }
        }
        return null;
    }

    private byte[] data_get(wNumber l_session) throws Exception
    {
        return channel_1(ask(EProtocolCode.CNTR_DATA_GET, l_session, id(1)).get_body().get(wDict.DATA));
    }

    @Test
    void device_data_and_commands() throws Exception
    {
        wNumber session = session();
        // Channel 1 has no value before the first command.
        assertNull(data_get(session));

        code(EProtocolCode.OK, send_command(session, ECommandType.EXECUTE, Kit.STANDIN_DEVICE, "0A"));
        assertArrayEquals(new byte[]{0x0A}, data_get(session));

        // The CANCEL with "0B" must leave channel 1 at 0x0A, as LOCATION_SELECT then shows.
        code(EProtocolCode.OK, send_command(session, ECommandType.CANCEL, Kit.STANDIN_DEVICE, "0B"));
        wPacket reply = ask(EProtocolCode.LOCATION_SELECT, session, id(1));
        code(EProtocolCode.OK, reply);
        wObject location_1 = null;
        for(wObject w_location : reply.get_body().get(wDict.LOCATIONS).getItems())
        {
            if(1 == w_location.get(wDict.ID).getLong())
            {
                location_1 = w_location;
            }
        }
        assertArrayEquals(new byte[]{0x0A}, channel_1(location_1.get(wDict.DATA)));

        // Device 99 is not in the project, so the command is answered with ABSENT.
        code(EProtocolCode.ABSENT, send_command(session, ECommandType.EXECUTE, 99, "0A"));
    }

    @Test
    void scenario_groups() throws Exception
    {
        wNumber session = session();
        wObject w_group = new wObject(wDict.SCENARIO_GROUP);
        w_group.add(id(7));
        w_group.add(new wNumber(wDict.LOCATION_ID, 1));
        w_group.add(new wArray(wDict.SCENARIOS));
        code(EProtocolCode.OK, ask(EProtocolCode.SCENARIO_GROUP_APPLY, session, w_group));
        // Applying an identical group again changes nothing and is answered with SENSELESS.
        code(EProtocolCode.SENSELESS, ask(EProtocolCode.SCENARIO_GROUP_APPLY, session, w_group));
        w_group.get(wDict.SCENARIOS).add(Kit.scenario(1, EScenarioParamType.SIMPLE_PERIOD, "08:00-09:00"));
        // Adding a scenario makes the group differ, so this apply is accepted.
        code(EProtocolCode.OK, ask(EProtocolCode.SCENARIO_GROUP_APPLY, session, w_group));

        wPacket reply = ask(EProtocolCode.SCENARIO_GROUP_HEADERS, session);
        code(EProtocolCode.OK, reply);
        wObject w_headers = reply.get_body().get(wDict.SCENARIO_GROUPS);
        assertEquals(1, w_headers.getItems().size());
        assertEquals(7, w_headers.getItems().iterator().next().get(wDict.ID).getLong());

        reply = ask(EProtocolCode.SCENARIO_GROUP_GET, session, id(7));
        code(EProtocolCode.OK, reply);
        assertEquals(w_group, reply.get_body().get(wDict.SCENARIO_GROUP));
        Config config = new Config(root_inst, folder);   // the scenarios as a restart reads them
        config.load();
        assertEquals(w_group, config.get_scenarios_block().get_scenario_groups().get(7L).get_wobjs());

        code(EProtocolCode.OK, ask(EProtocolCode.SCENARIO_GROUP_DELETE, session, id(7)));
        // After the delete the same group id is reported as absent.
        code(EProtocolCode.ABSENT, ask(EProtocolCode.SCENARIO_GROUP_GET, session, id(7)));
    }

    @Test
    void lan_order_is_executed_and_reported() throws Exception
    {
        wNumber session = session();
        code(EProtocolCode.OK, ask(EProtocolCode.CNTR_ORDER, session, new wNumber(wDict.TYPE_ID, EControllerOrderType.INQUIRE.get_id()),
                                   new wNumber(wDict.DEVICE_ID, Kit.STANDIN_DEVICE)));
        wObject w_echo = new wObject(wDict.BODY);
        new Data(root_inst).append(w_echo);   // what the next echo carries
        // The data carries the finished order with its result; only the first order is checked.
        wObject w_order = w_echo.get(wDict.DATA).get(wDict.ORDERS).getItems().iterator().next();
        assertEquals(EControllerOrderType.INQUIRE.get_id(), w_order.get(wDict.TYPE_ID).getInteger());
        assertEquals(EProcResult.OK.get_id(), w_order.get(wDict.RESULT).getInteger());

        // An order without TYPE_ID is answered with FAULT.
        code(EProtocolCode.FAULT, ask(EProtocolCode.CNTR_ORDER, session, new wNumber(wDict.DEVICE_ID, Kit.STANDIN_DEVICE)));
    }
}

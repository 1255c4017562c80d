/*
 * Tests the controller's cloud session against a CloudServer that runs on a temporary folder and
 * is started before each test. Each test starts a controller through logged_in(), which waits
 * until the controller holds a serial and a session id. The tests cover first registration and
 * later logins over UDP and TCP, reconnection after a server restart, refusal of a wrong key,
 * INFORM bodies that change logging, the licence and the controller type, and INFORM commands that
 * run a scenario. Cleanup shuts down a still-running controller before stopping the server.
 */
package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import c5277_interfaces.enums.ECommandType;
import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.enums.EScenarioParamType;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;
import standin.CloudServer;
import standin.lib.StandInDevice;

class CloudSessionTest
{
    /**
     * Fresh per test; the controller uses its "ctl" subfolder and the server its "srv" subfolder.
     */
    @TempDir
    File folder;
    CloudServer server;
    c5277_instance root_inst;

    @BeforeEach
    void start_server() throws Exception
    {
        server = new CloudServer(new File(folder, "srv"), CloudServer.PORT);
        server.start();
    }

    @AfterEach
    void stop() throws Exception
    {
        // Skipped when the test already shut the controller down, which sets its exit status.
        if(null != root_inst && null == root_inst.get_exit_status())
        {
            root_inst.shutdown();
        }
        server.stop();
    }

    /**
     * Starts a controller on "ctl" with the given properties and waits up to 10 s until it has a
     * serial and a session id, then returns the serial.
     */
    private long logged_in(String l_properties) throws Exception
    {
        root_inst = Kit.start(new File(folder, "ctl"), l_properties, null);
        assertTrue(Kit.wait_for(() -> null != root_inst.get_config().get_serial() && null != root_inst.get_communicator().get_session().get_id(), 10000));
        return root_inst.get_config().get_serial();
    }

    // The server's reply to an echo in the session: INVALID_SESSION once the session is gone
    private static EProtocolCode echo(long l_session_id) throws Exception
    {
        // A new connection separate from the controller's, so the reply shows only whether the
        // server still knows the session.
        try(Socket socket = new Socket("localhost", CloudServer.PORT))
        {
            socket.setSoTimeout(5000);
            wPacket request = new wPacket((short)2, (short)1, EProtocolCode.CNTR_ECHO);
            request.get_body().add(new wNumber(wDict.SESSION_ID, l_session_id));
            request.write(socket.getOutputStream());
            return EProtocolCode.fromId(new wPacket(socket.getInputStream()).get_code());
        }
    }

    @Test
    void registers_logs_in_echoes_and_logs_out_over_udp_then_tcp() throws Exception
    {
        // No serial or key in the properties, so the controller has to register before it logs in.
        long serial = logged_in("site_id=0\n");
        assertEquals(serial, server.get_serial_of_last_login());
        assertTrue(Kit.wait_for(() -> EState.ONLINE == root_inst.get_communicator().get_state(), 2000));
        long session_id = root_inst.get_communicator().get_session().get_id();
        // Shutdown logs out, so the server must then reject the old session id.
        root_inst.shutdown();
        assertEquals(EProtocolCode.INVALID_SESSION, echo(session_id));

        // a second start, over TCP, logs in with the stored serial and key without registering again
        Properties properties = new Properties();
        // Reads the serial and key the first run stored in the controller's properties file.
        properties.load(new FileInputStream(new File(folder, "ctl/" + Config.PROPERTIES_FILE)));
        assertEquals(serial, logged_in("site_id=0\nprotocol=TCP\nserial=" + properties.getProperty("serial") + "\nkey=" + properties.getProperty("key") + "\n"));
        Properties registrations = new Properties();
        registrations.load(new FileInputStream(new File(folder, "srv/registrations.properties")));
        // Exactly one entry shows the second start did not register a new serial.
        assertEquals(1, registrations.size());

        // the server goes away and comes back: the controller connects anew and logs in again
        server.stop();
        server = new CloudServer(new File(folder, "srv"), CloudServer.PORT);
        // the old UDP socket's port is freed once its reading thread has left
        assertTrue(Kit.wait_for(() -> { try { server.start(); return true; } catch(Exception ex) { return false; } }, 5000));
        // The controller must log in again with the same serial without being restarted.
        assertTrue(Kit.wait_for(() -> Long.valueOf(serial).equals(server.get_serial_of_last_login()), 10000));
    }

    @Test
    void a_wrong_key_is_refused_and_the_controller_keeps_trying() throws Exception
    {
        long serial = logged_in("site_id=0\n");
        root_inst.shutdown();
        // The same serial, but a key the server cannot accept.
        root_inst = Kit.start(new File(folder, "ctl"), "site_id=0\nserial=" + Long.toHexString(serial) + "\nkey=wrong\n", null);
        // Gives the controller time for several refused attempts before checking.
        Thread.sleep(3000);
        assertNull(root_inst.get_communicator().get_session().get_id());
        // The communicator thread stays alive after the refusals, so it keeps retrying.
        assertTrue(root_inst.get_communicator().isAlive());
    }

    @Test
    void informs_set_logging_licence_and_release() throws Exception
    {
        File ctl = new File(folder, "ctl");
        // A BY_CLIENT instance only loads and saves configuration, so it is used to write a
        // project into "ctl" before the real controller starts on that folder.
        c5277_instance setup = Kit.start(ctl, "site_id=0\n", EControllerType.BY_CLIENT);
        setup.get_config().set_project(new Project(setup, Kit.project(5)));
        setup.get_config().save();
        long serial = logged_in("site_id=0\n");

        wObject body = new wObject(wDict.BODY);
        body.add(new wNumber(wDict.LOGGING, 1));
        body.add(new wNumber(wDict.LOG_LEVEL, ELogLevel.DEBUG.get_id()));
        body.add(new wBytes(wDict.LICENSE, new byte[] {1, 2, 3}));
        // The server forwards the body to the controller and returns its reply packet, whose code
        // must be OK.
        assertEquals(EProtocolCode.OK.get_id(), server.inform(serial, body).get_code());
        assertTrue(Kit.wait_for(() -> root_inst.get_log().get_remote_logging() && ELogLevel.DEBUG == root_inst.get_log().get_level(), 3000));
        // A separate Config read from disk proves the licence was saved, not just held in memory.
        Config saved = new Config(root_inst, ctl);
        saved.load();
        assertArrayEquals(new byte[] {1, 2, 3}, saved.get_project().get_controller().get_license());

        body = new wObject(wDict.BODY);
        // Changing the controller type to RELEASED must remove its project.
        body.add(new wNumber(wDict.TYPE_ID, EControllerType.RELEASED.get_id()));
        server.inform(serial, body);
        assertNull(root_inst.get_config().get_project());
    }

    /**
     * Builds one device entry with a single EXECUTE command: channel l_num, parameter l_param as
     * hex text.
     */
    private static wObject commands(long l_device_id, int l_num, String l_param)
    {
        wObject w_command = new wObject();
        // The command type is sent by ordinal, not by get_id().
        w_command.add(new wNumber(wDict.TYPE_ID, ECommandType.EXECUTE.ordinal()));
        w_command.add(new wNumber(wDict.NUM, l_num));
        w_command.add(new wString(wDict.PARAM, l_param));
        wArray w_commands = new wArray(wDict.COMMANDS);
        w_commands.add(w_command);
        wObject w_device = new wObject();
        w_device.add(new wNumber(wDict.ID, l_device_id));
        w_device.add(w_commands);
        return w_device;
    }

    @Test
    void inform_commands_reach_the_device_and_run_the_scenario() throws Exception
    {
        File ctl = new File(folder, "ctl");
        c5277_instance setup = Kit.start(ctl, "site_id=0\n", EControllerType.BY_CLIENT);
        setup.get_config().set_project(new Project(setup, Kit.project(5)));
        // Scenario 5 has one DEVICES_CONTROL parameter; the test expects running it to set channel
        // 2 of device 10 to 0x0B.
        setup.get_config().set_scenarios_block(new ScenariosBlock(setup, Kit.block(Kit.scenario(5, EScenarioParamType.DEVICES_CONTROL, "10:2:0B"))));
        setup.get_config().save();
        // Puts the jar for StandInDevice into the controller's libraries, so device 10 gets a
        // working driver.
        Kit.install(setup, EContentType.DEVICE_LIBRARY, "65537.jar", StandInDevice.class);
        long serial = logged_in("site_id=0\n");

        wObject w_location = Kit.item(null, 1);
        wArray w_devices = new wArray(wDict.DEVICES);
        // Direct command: channel 1 of device 10 set to 0x0A.
        w_devices.add(commands(Kit.STANDIN_DEVICE, 1, "0A"));
        w_devices.add(commands(Kit.SYSTEM_DEVICE, 5, ""));   // the channel names scenario 5
        w_location.add(w_devices);
        wArray w_locations = new wArray(wDict.LOCATIONS);
        w_locations.add(w_location);
        wObject body = new wObject(wDict.BODY);
        body.add(w_locations);
        assertEquals(EProtocolCode.OK.get_id(), server.inform(serial, body).get_code());
        Device device = root_inst.get_config().get_project().get_devices().get((long)Kit.STANDIN_DEVICE);
        // Both values must appear: 0x0A from the direct command and 0x0B from the scenario that
        // the system device command ran.
        assertTrue(Kit.wait_for(() -> Arrays.equals(new byte[] {0x0A}, device.get_values().get(1))
                                      && Arrays.equals(new byte[] {0x0B}, device.get_values().get(2)), 5000));
    }
}

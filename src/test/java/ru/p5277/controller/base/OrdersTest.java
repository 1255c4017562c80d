package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.*;
import static ru.p5277.common.EControllerOrderType.*;
import static c5277_interfaces.enums.EProcResult.*;

import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EProcResult;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.*;
import standin.lib.*;

class OrdersTest
{
    @TempDir
    File folder;
    c5277_instance root_inst;

    @BeforeEach
    void start() throws Exception
    {
        // Setup runs in a fixed order: start the instance, give it a project, then install
        // libraries. The TempDir is new for each test, so replies queued by one test never appear
        // in another.
        root_inst = Kit.start(folder, "site_id=0\n", EControllerType.BY_CLIENT);
        root_inst.get_config().set_project(new Project(root_inst, Kit.project(1)));
        Kit.install(root_inst, EContentType.DEVICE_LIBRARY, "65537.jar", StandInDevice.class);
        Kit.install(root_inst, EContentType.SERVICE_LIBRARY, "1.jar", ExecService.class);
        // Per the exec test's own comment, SERVICE_TYPE_ID 2 points at this bridge library, which
        // is not an exec service.
        Kit.install(root_inst, EContentType.SERVICE_LIBRARY, "2.jar", BridgeService.class);
    }

    // As Inform/LocalOrder get it: TYPE_ID (if a type), then key/value pairs
    private static wObject order(EControllerOrderType l_type, Object... l_kv)
    {
        wObject w_order = new wObject();
        // A null type gives a plain item with no TYPE_ID; items() uses this for list entries.
        if(null != l_type)
            w_order.add(new wNumber(wDict.TYPE_ID, l_type.get_id()));
        // Arguments come in key/value pairs. An odd count fails at l_kv[i + 1], and a key that is
        // not a String fails at the cast.
        for(int i = 0; i < l_kv.length; i += 2)
        {
            String key = (String)l_kv[i];
            Object v = l_kv[i + 1];
            // The wrapper is chosen by the value's class. A wObject is added as it is, and its key
            // argument is ignored. String gives wString and byte[] gives wBytes. Anything else
            // must be a Number and is widened to long, so int 5 becomes wNumber(key, 5L); a
            // Boolean would throw ClassCastException.
            w_order.add(v instanceof wObject ? (wObject)v : v instanceof String ? new wString(key, (String)v)
                    : v instanceof byte[] ? new wBytes(key, (byte[])v) : new wNumber(key, ((Number)v).longValue()));
        }
        return w_order;
    }

    private Device device(int l_id)
    {
        // The id is widened to long before boxing, so the lookup uses a Long key.
        return root_inst.get_config().get_project().get_devices().get((long)l_id);
    }

    private static wArray items(String... l_values)
    {
        wArray w_items = new wArray(wDict.ITEMS);
        // Ids are 1-based: items("a", "b") gives {ID 1, VALUE "a"} and {ID 2, VALUE "b"}.
        for(int id = 1; id <= l_values.length; id++)
            w_items.add(order(null, wDict.ID, id, wDict.VALUE, l_values[id - 1]));
        return w_items;
    }

    private Order run(wObject l_wobj) throws Exception
    {
        // The order is built from the tree and executed at once. Its reply is read afterwards
        // through the order itself or through queued().
        Order order = Order.get_order(root_inst, l_wobj);
        order.exec();
        return order;
    }

    // First queued order of the type, or null
    private wObject queued(EControllerOrderType l_type)
    {
        try
        {
            // The queue is scanned in iteration order and the first match is returned, so later
            // replies of the same type stay hidden from this helper.
            for(Order order : root_inst.get_communicator().get_orders())
                if(l_type == order.get_type())
                    return order.get_wobjs();
            return null;
        }
        catch(Exception ex)
        {
            // Checked exceptions are wrapped so that the helper can be used inside the lambdas
            // passed to Kit.wait_for.
            throw new RuntimeException(ex);
        }
    }

    private static EProcResult result(wObject l_wobj)
    {
        // RESULT holds the ordinal, so EProcResult.values() must keep the order of the ids. A
        // missing RESULT gives null, meaning the order has not finished yet.
        return !l_wobj.contains(wDict.RESULT) ? null : EProcResult.values()[l_wobj.get(wDict.RESULT).getInteger()];
    }

    @Test
    void service_exec_progress_ok_and_busy() throws Exception
    {
        // Session 5 runs action "set" with two items on service 1. The run continues in the
        // background, so the test first waits for a PROGRESS field.
        run(order(SERVICE_EXEC, wDict.SESSION_ID, 5, wDict.SERVICE_TYPE_ID, 1, wDict.ACTION, "set", wDict.ITEMS, items("a", "b")));
        assertTrue(Kit.wait_for(() -> queued(SERVICE_EXEC).contains(wDict.PROGRESS), 2000));
        assertNull(result(queued(SERVICE_EXEC)));

        // A second exec on the same service while the first is running is answered BUSY at once,
        // and that reply is still put on the queue.
        Order second = run(order(SERVICE_EXEC, wDict.SESSION_ID, 6, wDict.SERVICE_TYPE_ID, 1));
        assertEquals(BUSY, result(second.get_wobjs()));
        assertTrue(root_inst.get_communicator().get_orders().contains(second));

        assertTrue(Kit.wait_for(() -> OK == result(queued(SERVICE_EXEC)), 3000));
        assertEquals(100, queued(SERVICE_EXEC).get(wDict.PROGRESS).getInteger());

        // A run that throws (the bridge library is no exec service) releases busy too
        run(order(SERVICE_EXEC, wDict.SESSION_ID, 7, wDict.SERVICE_TYPE_ID, 2));
        // The pause lets the failing run end, so the busy mark is cleared before the next exec
        // arrives.
        Thread.sleep(300);
        Order third = run(order(SERVICE_EXEC, wDict.SESSION_ID, 8, wDict.SERVICE_TYPE_ID, 1));
        assertNotEquals(BUSY, result(third.get_wobjs()));
        // The result is polled, and any exception counts as "not yet".
        assertTrue(Kit.wait_for(() -> { try { return OK == result(third.get_wobjs()); } catch(Exception ex) { return false; } }, 3000));
    }

    @Test
    void bridge_connect_data_disconnect() throws Exception
    {
        // The top bit is set, so the id is negative as a long; the assertion on the echo checks
        // that it comes back unchanged.
        long session_id = 0x8000000000001234L;
        // The same session, service and port are reused for every order on this link.
        Object[] link = {wDict.SESSION_ID, session_id, wDict.SERVICE_ID, Kit.BRIDGE_SERVICE, wDict.PORT, 52771};
        run(order(BRIDGE_CONNECT, link));
        assertTrue(Kit.wait_for(() -> null != queued(BRIDGE_LINK_ACTIVATED), 2000));

        // Packets in quick succession, then the disconnect: each is echoed, in its order
        byte[] data = new byte[100];
        // A byte counter is enough because the loop stops at 99. data ends up holding 0..99, and
        // each packet carries one of these bytes.
        for(byte i = 0; i < data.length; i++)
        {
            data[i] = i;
            wObject w_packet = order(BRIDGE_DATAPACKET, link);
            w_packet.add(new wBytes(wDict.DATA, new byte[] {i}));
            run(w_packet);
        }
        // The disconnect is sent right after the packets. The echoes, joined in queue order, must
        // equal data, so no packet may be lost or reordered.
        run(order(BRIDGE_DISCONNECT, link));
        assertTrue(Kit.wait_for(() -> null != queued(BRIDGE_LINK_DEACTIVATED), 2000));
        wObject w_echo = queued(BRIDGE_DATAPACKET);
        assertEquals(session_id, w_echo.get(wDict.SESSION_ID).getLong());
        assertEquals(52771, w_echo.get(wDict.PORT).getInteger());
        ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        for(Order order : root_inst.get_communicator().get_orders())
            if(BRIDGE_DATAPACKET == order.get_type())
                echoed.write(order.get_wobjs().get(wDict.DATA).getBytes());
        assertArrayEquals(data, echoed.toByteArray());

        // A link the server opened (session 0): the answer to its SERVER_BRIDGE data goes back to it
        run(order(BRIDGE_CONNECT, wDict.SESSION_ID, 0, wDict.SERVICE_ID, Kit.BRIDGE_SERVICE, wDict.PORT, 7));
        Thread.sleep(300);
        // SERVER_BRIDGE carries no SESSION_ID. Its answer is expected as the newest queued order,
        // with the same data and session 0.
        run(order(SERVER_BRIDGE, wDict.SERVICE_ID, Kit.BRIDGE_SERVICE, wDict.PORT, 7, wDict.DATA, new byte[] {4}));
        w_echo = root_inst.get_communicator().get_orders().getLast().get_wobjs();
        assertArrayEquals(new byte[] {4}, w_echo.get(wDict.DATA).getBytes());
        assertEquals(0L, w_echo.get(wDict.SESSION_ID).getLong());
    }

    @Test
    void firmware_for_an_unknown_device_is_invalid_data() throws Exception
    {
        // Device 99 is not in project 1, so the firmware order is expected to answer INVALID_DATA.
        run(order(FW_UPDATE, wDict.SESSION_ID, 5, wDict.DEVICE_ID, 99, wDict.ID, 1, wDict.LENGTH, 4, wDict.CRC, new byte[4]));
        assertEquals(INVALID_DATA, result(queued(FW_UPDATE)));
    }

    @Test
    void inquire_info_configuration_project() throws Exception
    {
        Device device = device(Kit.STANDIN_DEVICE);
        device.add_command(new Command(root_inst, ECommandSource.SERVER, ECommandType.EXECUTE, Kit.STANDIN_DEVICE, 2, new byte[] {5}, 0));
        // Adding the command does not run it yet; channel 2 only gets {5} after the INQUIRE order.
        assertTrue(device.get_values().isEmpty());
        run(order(INQUIRE, wDict.DEVICE_ID, Kit.STANDIN_DEVICE));
        assertEquals(OK, result(queued(INQUIRE)));
        assertArrayEquals(new byte[] {5}, device.get_values().get(2));

        run(order(INFO, wDict.SESSION_ID, 5, wDict.DEVICE_ID, Kit.STANDIN_DEVICE));
        // The INFO reply nests the device's vendor id and its channel list. The first channel is
        // expected to show the value just set.
        wObject w_info = queued(INFO).get(wDict.INFO);
        assertEquals(1, w_info.get(wDict.VENDOR_ID).getInteger());
        wObject w_channel = w_info.get(wDict.CHANNELS).getItems().iterator().next();
        assertEquals(2, w_channel.get(wDict.NUM).getInteger());
        assertArrayEquals(new byte[] {5}, w_channel.get(wDict.VALUE).getBytes());

        // The items stored for the exec service by CONFIGURATION_SET must come back unchanged from
        // CONFIGURATION_GET.
        run(order(CONFIGURATION_SET, wDict.SERVICE_ID, Kit.EXEC_SERVICE, wDict.ITEMS, items("a", "b")));
        run(order(CONFIGURATION_GET, wDict.SERVICE_ID, Kit.EXEC_SERVICE));
        assertEquals(OK, result(queued(CONFIGURATION_GET)));
        assertEquals(items("a", "b"), queued(CONFIGURATION_GET).get(wDict.ITEMS));
        // A new instance on the same folder must still return the stored items, so they are kept
        // in the folder.
        root_inst = Kit.start(folder, "site_id=0\n", EControllerType.BY_CLIENT);   // a restart keeps the records
        run(order(CONFIGURATION_GET, wDict.SERVICE_ID, Kit.EXEC_SERVICE));
        assertEquals(items("a", "b"), queued(CONFIGURATION_GET).get(wDict.ITEMS));

        run(order(LOCAL_PROJECT_READ));
        // The PROJECT field must equal the project's own get_wobjs(false, false).
        assertEquals(root_inst.get_config().get_project().get_wobjs(false, false), queued(LOCAL_PROJECT_READ).get(wDict.PROJECT));
        // A reset leaves the config with no project but still queues a reply.
        run(order(LOCAL_PROJECT_RESET));
        assertNull(root_inst.get_config().get_project());
        assertNotNull(queued(LOCAL_PROJECT_RESET));
    }
}

/*
 * Checks startup and shutdown of an instance. start() writes the given properties into
 * Config.PROPERTIES_FILE, builds Config and a Loader, and starts the instance on the client TCP
 * port. The tests cover site 0 defaults with the watchdog file, refusal of an unknown site, the
 * time delta threshold and the exit status kept by shutdown.
 */
package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.log.Log;

class StartTest
{
    @TempDir
    File folder;

    private c5277_instance start(String l_properties) throws Exception
    {
        Files.writeString(new File(folder, Config.PROPERTIES_FILE).toPath(), l_properties);
        c5277_instance root_inst = new c5277_instance(new Log(), "");
        Config config = new Config(root_inst, folder);
        // The properties file must be written before Config is built from the folder.
        root_inst.start(-1, c5277_instance.CLIENT_TCP_PORT, config, new Loader(new File(folder, "libraries")), null, config.get_protocol());
        return root_inst;
    }

    @Test
    void site_0_starts_on_this_machine_and_stops_with_watchdog_mark() throws Exception
    {
        c5277_instance root_inst = new c5277_instance(new Log(), "");
        File watchdog = new File(folder, "wd");
        // Enabling the watchdog writes "1" to the file at once. A normal shutdown later replaces
        // it with "V".
        root_inst.watchdog_enable(watchdog.getPath());
        assertEquals("1", Files.readString(watchdog.toPath()));
        Files.writeString(new File(folder, Config.PROPERTIES_FILE).toPath(), "site_id=0\n");
        Config config = new Config(root_inst, folder);
        root_inst.start(-1, c5277_instance.CLIENT_TCP_PORT, config, new Loader(folder), null, config.get_protocol());

        assertEquals("localhost", root_inst.get_server_host());
        assertEquals(52770, root_inst.get_port());
        // Only a lower bound is checked, so the TCP server may end up on a port above
        // CLIENT_TCP_PORT.
        assertTrue(root_inst.get_tcp_server().get_port() >= c5277_instance.CLIENT_TCP_PORT);
        assertNotNull(root_inst.get_udp_server());

        root_inst.shutdown();
        assertEquals(c5277_instance.EXIT_STATUS_OK, root_inst.get_exit_status());
        assertEquals("V", Files.readString(watchdog.toPath()));
    }

    @Test
    void unknown_site_is_refused() throws Exception
    {
        Exception ex = assertThrows(Exception.class, () -> start("site_id=7\n"));
        // The error message must name the refused value as "site_id:7".
        assertTrue(ex.getMessage().contains("site_id:7"));
    }

    @Test
    void time_delta_changes_only_past_22_5_s_and_shutdown_keeps_its_exit_status() throws Exception
    {
        c5277_instance root_inst = Kit.start(folder, "site_id=0\n", EControllerType.BY_CLIENT);
        // A delta of exactly 22500 is ignored and the delta stays 0, while 22501 is taken, so the
        // threshold is strict.
        root_inst.set_time_delta(22500);
        assertEquals(0, root_inst.get_time_delta());
        root_inst.set_time_delta(22501);
        assertEquals(22501, root_inst.get_time_delta());
        // Shutdown with an explicit status must keep that status rather than the OK status.
        root_inst.shutdown(c5277_instance.EXIT_STATUS_UPDATE);
        assertEquals(c5277_instance.EXIT_STATUS_UPDATE, root_inst.get_exit_status());
    }
}

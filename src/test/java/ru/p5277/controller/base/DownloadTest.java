/*
 * Tests the controller's downloads from a CloudServer that logged_in() starts before the
 * controller. Orders and timestamps reach the controller in INFORM bodies sent with order() or
 * directly through server.inform(). The tests check project and scenario downloads on changed
 * timestamps, library and version updates, firmware delivery with progress and result reports, and
 * the timeout of a download with no server. Cleanup also deletes last_ver.dat from the working
 * directory, where the version update writes it.
 */
package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import c5277_interfaces.enums.EProcResult;
import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.network.download.DownloadHandler;
import ru.p5277.controller.base.network.download.Downloader;
import ru.p5277.controller.base.network.download.LibrariesDownloader;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;
import standin.CloudServer;
import standin.lib.StandInDevice;

class DownloadTest
{
    @TempDir
    File folder;
    CloudServer server;
    c5277_instance root_inst;
    long serial;

    /**
     * Starts the server, then a controller on "ctl", and waits up to 10 s for its first login,
     * keeping the serial the server saw.
     */
    private void logged_in(String l_properties) throws Exception
    {
        server = new CloudServer(new File(folder, "srv"), CloudServer.PORT);
        server.start();
        root_inst = Kit.start(new File(folder, "ctl"), l_properties, null);
        assertTrue(Kit.wait_for(() -> null != server.get_serial_of_last_login(), 10000));
        serial = server.get_serial_of_last_login();
    }

    @AfterEach
    void stop()
    {
        if(null != root_inst && null == root_inst.get_exit_status())
        {
            root_inst.shutdown();
        }
        if(null != server)
        {
            server.stop();
        }
        // The LAST_VERSION update writes this file to the working directory, not the temporary
        // folder, so it is removed here.
        new File("last_ver.dat").delete();
    }

    /**
     * Wraps one order of the given type, with the given items, in an ORDERS array and sends it to
     * the controller by INFORM; the reply is not checked.
     */
    private void order(EControllerOrderType l_type, wObject... l_items) throws Exception
    {
        wObject w_order = new wObject();
        w_order.add(new wNumber(wDict.TYPE_ID, l_type.get_id()));
        for(wObject item : l_items)
        {
            w_order.add(item);
        }
        wArray w_orders = new wArray(wDict.ORDERS);
        w_orders.add(w_order);
        wObject body = new wObject(wDict.BODY);
        body.add(w_orders);
        server.inform(serial, body);
    }

    @Test
    void a_changed_server_timestamp_downloads_project_and_scenarios() throws Exception
    {
        // The server folder is filled before the server starts so it has a project with timestamp
        // 777 and a scenarios block with timestamp 888 to offer.
        new File(folder, "srv").mkdirs();
        try(FileOutputStream fos = new FileOutputStream(new File(folder, "srv/" + Config.PROJECT_FILE)))
        {
            Kit.project(777).write(fos);
        }
        wObject w_block = new wObject(wDict.SCENARIOS_BLOCK);
        w_block.add(new wNumber(wDict.TIMESTAMP, 888));
        try(FileOutputStream fos = new FileOutputStream(new File(folder, "srv/" + Config.SCENARIOS_FILE)))
        {
            w_block.write(fos);
        }
        logged_in("site_id=0\n");

        wObject body = new wObject(wDict.BODY);
        body.add(new wNumber(wDict.PROJECT_TIMESTAMP, 777));
        body.add(new wNumber(wDict.SCENARIOS_TIMESTAMP, 888));
        // The controller has no project or scenarios yet, so both announced timestamps differ from
        // its own and both are downloaded.
        server.inform(serial, body);
        Config config = root_inst.get_config();
        // The block's timestamp is checked for null first, since it is still null while the empty
        // block is in use.
        assertTrue(Kit.wait_for(() -> null != config.get_project() && null != config.get_scenarios_block().get_timestamp()
                                && 888 == config.get_scenarios_block().get_timestamp(), 10000));
        assertEquals(777, config.get_project().get_timestamp());
        assertTrue(new File(folder, "ctl/" + Config.PROJECT_FILE).exists());

        Project project = config.get_project();
        // Announcing the same timestamps again must not download anything, so after 1.5 s the same
        // Project object is still in place.
        server.inform(serial, body);
        Thread.sleep(1500);
        assertSame(project, config.get_project());
    }

    @Test
    void version_updates_install_libraries_and_end_with_the_new_version() throws Exception
    {
        new File(folder, "srv").mkdirs();
        // A 40000-byte version file that the LAST_VERSION order should copy to last_ver.dat.
        Files.write(new File(folder, "srv/last_ver.dat").toPath(), new byte[40000]);
        logged_in("site_id=0\n");

        order(EControllerOrderType.VERSION_UPDATE, new wNumber(wDict.CONTENT_TYPE_ID, EContentType.LIBRARIES_INFO.get_id()));
        File jar = new File(folder, "ctl/libraries/DEVICE_LIBRARY/65537.jar");
        assertTrue(Kit.wait_for(() -> jar.exists(), 10000));
        // The loader must build a StandInDevice from the downloaded jar; polling covers the time
        // until it is available.
        assertTrue(Kit.wait_for(() -> root_inst.get_loader().create_instance(EContentType.DEVICE_LIBRARY, 65537, root_inst) instanceof StandInDevice, 5000));

        // a library whose name leads out of its type's folder is not written
        wObject w_item = new wObject();
        w_item.add(new wNumber(wDict.ID, server.add_content(new byte[] {1})));
        w_item.add(new wNumber(wDict.TYPE_ID, EContentType.DEVICE_LIBRARY.get_id()));
        w_item.add(new wString(wDict.FILENAME, "../1.jar"));
        w_item.add(new wNumber(wDict.LENGTH, 1));
        wArray w_info = new wArray(wDict.ITEMS);
        w_info.add(w_item);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        w_info.write(baos);
        // run() is called directly, so the download finishes on this thread before the check
        // below; the info lists one item of length 1 named "../1.jar".
        new LibrariesDownloader(root_inst, server.add_content(baos.toByteArray()), baos.size()).run();
        assertFalse(new File(folder, "ctl/libraries/1.jar").exists());

        order(EControllerOrderType.VERSION_UPDATE, new wNumber(wDict.CONTENT_TYPE_ID, EContentType.LAST_VERSION.get_id()));
        assertTrue(Kit.wait_for(() -> null != root_inst.get_exit_status(), 10000));
        // After a version update the controller ends itself with the update exit status.
        assertEquals(c5277_instance.EXIT_STATUS_UPDATE, root_inst.get_exit_status());
        assertEquals(40000, new File("last_ver.dat").length());
    }

    @Test
    void firmware_is_downloaded_to_its_device_and_reported() throws Exception
    {
        File ctl = new File(folder, "ctl");
        c5277_instance setup = Kit.start(ctl, "site_id=0\n", ru.p5277.controller.base.enums.EControllerType.BY_CLIENT);
        setup.get_config().set_project(new Project(setup, Kit.project(5)));
        setup.get_config().save();
        Kit.install(setup, EContentType.DEVICE_LIBRARY, "65537.jar", StandInDevice.class);
        logged_in("site_id=0\n");

        // 20000 bytes with one nonzero byte, so the CRC differs from that of an all-zero image.
        byte[] firmware = new byte[20000];
        firmware[7] = 5;
        CRC32 crc = new CRC32();
        crc.update(firmware);
        long id = server.add_content(firmware);
        // The CRC is sent as 4 big-endian bytes, ByteBuffer's default order; the int cast keeps
        // the low 32 bits of the CRC32 value.
        order(EControllerOrderType.FW_UPDATE, new wNumber(wDict.DEVICE_ID, Kit.STANDIN_DEVICE), new wNumber(wDict.ID, id),
              new wNumber(wDict.LENGTH, firmware.length), new wBytes(wDict.CRC, java.nio.ByteBuffer.allocate(4).putInt((int)crc.getValue()).array()));
        // The controller reports both progress entries and a final RESULT; the wait ends on a
        // report whose RESULT is OK.
        assertTrue(Kit.wait_for(() -> server.get_reported(serial).stream().anyMatch(w -> w.contains(wDict.RESULT)
                                && EProcResult.OK.get_id() == w.get(wDict.RESULT).getInteger()), 15000));
        assertTrue(server.get_reported(serial).stream().anyMatch(w -> w.contains(wDict.PROGRESS)));
    }

    @Test
    void a_download_without_its_server_ends_in_timeout() throws Exception
    {
        // TCP with no server running, so every attempt to connect fails at once.
        root_inst = Kit.start(new File(folder, "ctl"), "site_id=0\nprotocol=TCP\n", null);
        // A session id is set so the downloader gets as far as trying to connect.
        root_inst.get_communicator().get_session().update(1L);
        // A one-element array lets the anonymous handler hand the exception back to the test.
        Exception[] last = new Exception[1];
        Downloader downloader = new Downloader(root_inst, 1, 100, new DownloadHandler()
        {
            public void done(byte[] l_data) {}
            public void timeout(Exception l_last_exception) {last[0] = l_last_exception;}
            public void cancelled() {}
        });
        downloader.start();
        // Waits at most 10 s; if timeout() was not called by then, the assertion below fails.
        downloader.join(10000);
        assertNotNull(last[0]);
    }
}

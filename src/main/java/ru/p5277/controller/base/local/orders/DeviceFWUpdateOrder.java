/*
 * Downloads a firmware image and installs it on a device, reporting each state change by handing
 * this order to the device again. exec queues the order on the device and starts a Downloader for
 * the image given by uid and length. The handler's done callback passes the bytes and expected CRC
 * to Device.fw_update, whose progress handler reports steps and the final result. timeout and
 * cancelled end the order as TIMEOUT or REJECTED.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.ProjectItem;
import ru.p5277.controller.base.network.download.DownloadHandler;
import ru.p5277.controller.base.network.download.Downloader;
import ru.pp.w5277c.wprot.wObject;

public class DeviceFWUpdateOrder extends EPROrder {
    /**
     * Id of the image to fetch, taken from the ID key.
     */
    private long                  download_uid;
    private int                   download_length;
    /**
     * Expected CRC, passed with the downloaded bytes to fw_update.
     */
    private byte[]                firmware_crc;
    
    private final DownloadHandler download_handler = new DownloadHandler() {
        @Override
        public void done(byte[] l_data) {
            // set_epr first gets the immediate result of fw_update; later results arrive through
            // the progress handler.
            try {
                set_epr(((Device)item).fw_update(l_data, firmware_crc, new Instance.ProgressHandler() {

                    @Override
                    public void update(EProcResult l_epr, int l_percents) {
                        // Report only on result or on progress steps of at least 5%
                        if (null != l_epr || null == percents || l_percents - percents >= 5) {
                            percents = l_percents;
                            set_progress((byte)l_percents);
                            if (null != l_epr) {
                                set_epr(l_epr);
                            }
                            ((Device)item).add_order(DeviceFWUpdateOrder.this);
                        }
                    }
                }));
                ((Device)item).add_order(DeviceFWUpdateOrder.this);
            } catch (Exception ex){
                // Any exception from fw_update or the handler setup ends the order as FAULT.
                root_inst.log(ex);
                set_epr(EProcResult.FAULT);
                ((Device)item).add_order(DeviceFWUpdateOrder.this);
            }
        }

        @Override
        public void timeout(Exception l_last_exception) {
            // Logs only when the downloader supplied a last exception.
            if (null != l_last_exception) {
                root_inst.log(l_last_exception);
            }
            set_epr(EProcResult.TIMEOUT);
            ((Device)item).add_order(DeviceFWUpdateOrder.this);
        }
        @Override
        public void cancelled() {
            set_epr(EProcResult.REJECTED);
            ((Device)item).add_order(DeviceFWUpdateOrder.this);
            
        }
    };
    
    /**
     * Constructor for received orders: ID, LENGTH and CRC are all read unconditionally.
     */
    public DeviceFWUpdateOrder(c5277_instance l_root_inst, Long l_session_id, wObject l_worder) throws Exception {
        super(l_root_inst, l_session_id, EControllerOrderType.FW_UPDATE, l_worder);
        download_uid = l_worder.get(wDict.ID).getLong();
        download_length = l_worder.get(wDict.LENGTH).getInteger();
        firmware_crc = l_worder.get(wDict.CRC).getBytes();
    }
    
    /**
     * Builds the order from a device id with no session; the download fields stay zero or null,
     * and item is null when the device is not in the project.
     */
    public DeviceFWUpdateOrder(c5277_instance l_root_inst, long l_device_id) {
        super(l_root_inst, null, EControllerOrderType.FW_UPDATE, null);
        item = l_root_inst.get_config().get_project().get_devices().get(l_device_id);
    }
    
    @Override
    public void exec() {
        if (null != item) {
            ((Device)item).add_order(this);
            // The order is queued on the device before the download starts, so the device holds it
            // before any callback can run.
            new Downloader(root_inst, download_uid, download_length, download_handler).start();
        } else {
            // No such device: set_epr queues the INVALID_DATA result on the communicator.
            set_epr(EProcResult.INVALID_DATA);
        }
    }
}

// PLACEHOLDER
package ru.p5277.controller.base.network.download;
import java.io.File;
import ru.p5277.controller.base.c5277_instance;
public class Downloader extends Thread {
 protected c5277_instance root_inst; protected DownloadHandler handler; protected boolean success; protected boolean shutdown_request;
 public Downloader(c5277_instance l_root_inst, long l_id, int l_length, DownloadHandler l_handler) { root_inst=l_root_inst; handler=l_handler; }
 public void set_output_file(File l_f) {}
 public boolean is_success() { return success; }
 public byte[] get_data() { return null; }
 public void shutdown() {}
}

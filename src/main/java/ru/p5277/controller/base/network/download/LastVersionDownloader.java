/*
 * Downloads LAST_VERSION content into the file last_ver.dat and, when it is done, shuts the
 * instance down with EXIT_STATUS_UPDATE. The handler removes this downloader from the communicator
 * on success, on timeout and on cancellation. shutdown stops the download and deletes the file.
 */
package ru.p5277.controller.base.network.download;

import c5277_interfaces.enums.ELogType;

import java.io.File;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.c5277_instance;

public class LastVersionDownloader extends Downloader
{
    private static final File OUTPUT_FILE = new File("last_ver.dat");
    
    private final DownloadHandler info_handler = new DownloadHandler()
    {
        @Override
        public void done(byte[] l_data)
        {
            try
            {
                root_inst.log(ELogType.DBG, "Downloader", "update to last version started");
                root_inst.get_communicator().remove_downaloder(EContentType.LAST_VERSION);
                
                // The downloader is removed before shutdown, so the communicator no longer holds
                // it when the instance exits.
                root_inst.shutdown(c5277_instance.EXIT_STATUS_UPDATE);
            } 
            catch(Exception ex) 
            {
                root_inst.log(ex);
                // success is cleared if the removal or the shutdown throws.
                success = false;
            }
        }
        
        @Override
        public void timeout(Exception l_last_exception)
        {
            root_inst.log(ELogType.ERR, l_last_exception);
            root_inst.get_communicator().remove_downaloder(EContentType.LAST_VERSION);
        }
        
        @Override
        public void cancelled()
        {
            root_inst.get_communicator().remove_downaloder(EContentType.LAST_VERSION);
        }
    };
    
    Downloader downloader;
    
    public LastVersionDownloader(c5277_instance l_root_inst, long l_id, int l_length)
    {
        super(l_root_inst, l_id, l_length, null);
        
        // Deletes any file left over from an earlier run before this download writes to it.
        OUTPUT_FILE.delete();
        
        set_output_file(OUTPUT_FILE);
        // super receives null because info_handler is an instance field and is only set after
        // super returns; it is assigned here instead.
        handler = info_handler;
    }
    
    @Override
    public void shutdown()
    {
        super.shutdown();
        
        OUTPUT_FILE.delete();
        
        if(null != downloader)
        {
            downloader.shutdown();
        }
    }
}

/*
 * Downloads a list of libraries, then fetches each listed library in turn with a nested Downloader
 * and passes its bytes to the instance's loader. The list is the first download's data, parsed as
 * a wObject whose items each give id, type, filename and length. The nested downloads run one
 * after another on the thread that calls done. shutdown forwards to the nested downloader held in
 * the downloader field, and shutdown_request stops the loop before the next item. The handler
 * removes the LIBRARIES_INFO downloader from the communicator on completion, timeout and
 * cancellation.
 */
package ru.p5277.controller.base.network.download;

import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;

public class LibrariesDownloader extends Downloader
{
    private class LibraryInfo
    {
        private long id;
        private EContentType type;
        private String filename;
        private int length;
        
        public LibraryInfo(wObject l_wobj)
        {
            id = l_wobj.get(wDict.ID).getLong();
            // The numeric type id is turned into an EContentType through fromInt.
            type = EContentType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
            filename = l_wobj.get(wDict.FILENAME).getString();
            length = l_wobj.get(wDict.LENGTH).getInteger();
        }
        
        public long get_id() { return id    ;           }
        public EContentType get_type() { return type;           }
        public String get_filename() { return filename;      }
        public int get_length() { return length;        }
    }
    
    private final DownloadHandler info_handler = new DownloadHandler()
    {
        @Override
        public void done(byte[] l_data)
        {
            try
            {
                root_inst.log(ELogType.DBG, toString(), "update libraries started");
                LinkedList<LibraryInfo> infos = new LinkedList<LibraryInfo>();
                //TODO распаковка и валидация зип архива
                wObject wobj = wObject.parse(new ByteArrayInputStream(l_data));
                for(wObject witem:wobj.getItems())
                {
                    infos.add(new LibraryInfo(witem));
                }
                root_inst.log(ELogType.DBG, toString(), "got " + Integer.toString(infos.size()) + " libraries");
                
                // success starts true and is cleared by a shutdown request, a failed nested
                // download or any exception; an empty list leaves it true.
                success = true;
                for(int index = 0; index < infos.size(); index ++)
                {
                    // Checked before each item, so a shutdown takes effect between libraries; a
                    // library already downloading is stopped by shutdown's call to
                    // downloader.shutdown.
                    if(shutdown_request)
                    {
                        success = false;
                        break;
                    }
 
                    LibraryInfo li = infos.get(index);
                    
                    // The index is zero-based, so with three libraries the lines show [0/3], [1/3]
                    // and [2/3].
                    root_inst.log(ELogType.DBG, toString(), "[" + Integer.toString(index) + "/" + Integer.toString(infos.size()) + "]"
                               + " update " + li.get_type().toString() + " " + li.get_filename() + "[" + Integer.toString(li.get_length()) + "]");
                    
                    // Each library gets a new Downloader with no handler, run synchronously; the
                    // field holds the latest one so shutdown can reach it.
                    downloader = new Downloader(root_inst, li.get_id(), li.get_length(), null);
                    downloader.run();
                    // The first failed library ends the loop; libraries already handed to the
                    // loader stay there.
                    if(!downloader.is_success())
                    {
                        success = false;
                        break;
                    }
                    
                    //TODO В разработке потестировать
                    root_inst.get_loader().put_class(li.get_type(), li.get_filename(), downloader.get_data());
                }
                root_inst.log(ELogType.DBG, toString(), "update finished, success:" + Boolean.toString(success));
            } 
            catch(Exception ex) 
            {
                root_inst.log(ex);
                success = false;
            }
            
            // Outside the try, so it runs both after a normal finish and after an exception.
            root_inst.get_communicator().remove_downaloder(EContentType.LIBRARIES_INFO);
        }
        
        @Override
        public void timeout(Exception l_last_exception)
        {
            root_inst.get_communicator().remove_downaloder(EContentType.LIBRARIES_INFO);
        }
        
        @Override
        public void cancelled()
        {
            root_inst.get_communicator().remove_downaloder(EContentType.LIBRARIES_INFO);
        }
    };
    
    Downloader downloader;
    
    public LibrariesDownloader(c5277_instance l_root_inst, long l_id, int l_length)
    {
        super(l_root_inst, l_id, l_length, null);
        
        // super receives null because info_handler is only initialised after super returns; it is
        // assigned here instead.
        handler = info_handler;
    }
    
    @Override
    public void shutdown()
    {
        // The outer download is stopped first, then any nested library download.
        super.shutdown();
        if(null != downloader)
        {
            downloader.shutdown();
        }
    }
}

/*
 * Builds the log, root instance, configuration and library loader, then starts the instance with
 * the protocol set in the properties. The main thread then sleeps until the log reports it has
 * finished, and exits with the instance's status. A failure to start exits with status 1 before
 * the shutdown hook is installed.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import java.io.File;

import ru.p5277.controller.base.log.Log;

/**
 * Starts the controller on a configuration folder (argument 1, default ".") and exits with the
 * status its shutdown sets.
 */
public class Main
{
    public static void main(String[] args) throws Exception
    {
        File folder = new File(0 < args.length ? args[0] : ".");
        Log log = new Log();
        final c5277_instance root_inst = new c5277_instance(log, "");
        Config config = new Config(root_inst, folder);
        // Libraries are kept under <folder>/libraries.
        Loader loader = new Loader(new File(folder, "libraries"));

        try
        {
            if(null != config.get_watchdog())
            {
                // The watchdog path is taken relative to the configuration folder.
                root_inst.watchdog_enable(new File(folder, config.get_watchdog()).getPath());
            }
            root_inst.start(-1, c5277_instance.CLIENT_TCP_PORT, config, loader, null, config.get_protocol());
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR, "Main", ex.getMessage());
            System.exit(1);
        }

        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                // Ctrl-C: a normal stop; a stop the controller made itself keeps its status
                if(null == root_inst.get_exit_status())
                {
                    root_inst.shutdown();
                    // halt rather than System.exit, because calling exit from inside a shutdown
                    // hook would block.
                    Runtime.getRuntime().halt(c5277_instance.EXIT_STATUS_OK);
                }
            }
        });

        while(!log.is_finished())
        {
            Thread.sleep(100);
        }
        System.exit(root_inst.get_exit_status());
    }
}

/*
 * Runs the controller's link to the cloud server as one daemon thread whose loop takes one step
 * per pass: register, log in, start one requested download, or send an echo. Other threads feed it
 * through add_order, add_inform_message and download, and wake it with force(). Data copies the
 * queues for an echo, and order_informed and messages_informed trim them afterwards. The project
 * and scenarios downloaders run on their own threads and free their content type through
 * remove_downaloder when they end, so that type can be asked for again. shutdown() stops the
 * downloaders, wakes the loop and waits for it to end, including a last logout.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.network.Client;
import ru.p5277.controller.base.network.download.DownloadHandler;
import ru.p5277.controller.base.network.download.Downloader;
import ru.p5277.controller.base.network.download.LastVersionDownloader;
import ru.p5277.controller.base.network.download.LibrariesDownloader;
import ru.pp.w5277c.wprot.wObject;

/**
 * Keeps the session with the cloud server in one thread: registers without a serial, logs in
 * without a session, otherwise echoes every INFORM_PERIOD ms (at once after force()). Also holds
 * what the echo reports and the running downloaders. Downloads are started from this thread, so a
 * caller on the connection's own thread (an inform) never waits for a reply it has to receive.
 */
public class Communicator extends Thread
{
    /**
     * Pause after a failed step before the loop tries again; it also bounds the second join in
     * shutdown().
     */
    private static final long RETRY_PAUSE = 1000;
    /**
     * How long shutdown() waits for the loop, and its logout, to end before it interrupts the
     * thread.
     */
    private static final long SHUTDOWN_WAIT = 3000;

    private final c5277_instance root_inst;
    private final Session session = new Session();
    /**
     * Lock for forced: pause() waits on it and force() notifies it.
     */
    private final Object monitor = new Object();
    private final LinkedList<Order> orders = new LinkedList<Order>();
    private final LinkedList<InformMessage> messages = new LinkedList<InformMessage>();
    /**
     * Content types whose downloader is running; this map's lock also guards requested.
     */
    private final HashMap<EContentType, Downloader> downloaders = new HashMap<EContentType, Downloader>();
    /**
     * Types asked for but not started yet; insertion order makes next_request serve the oldest
     * first, and the set refuses a duplicate.
     */
    private final LinkedHashSet<EContentType> requested = new LinkedHashSet<EContentType>();
    private Client client = null;
    /**
     * Volatile because set_state and shutdown() run on other threads, while the loop reads it on
     * every pass.
     */
    private volatile EState state = EState.OFFLINE;
    private volatile boolean shutdown_request = false;
    /**
     * Set by force() under monitor, so a wake-up that comes before pause() starts waiting is not
     * lost.
     */
    private boolean forced = false;

    public Communicator(c5277_instance l_root_inst)
    {
        root_inst = l_root_inst;
        setName("Communicator");
        setDaemon(true);
    }

    /**
     * client has to be set before the thread starts, because every order in run() sends through
     * it.
     */
    public void start(Client l_client)
    {
        client = l_client;
        start();
    }

    @Override
    public void run()
    {
        // Each pass does exactly one step and does not pause after a successful register or login,
        // so the next step follows at once in the next pass.
        while(!shutdown_request && EState.DISABLED != state)
        {
            boolean ok;
            try
            {
                if(null == root_inst.get_config().get_serial())
                {
                    ok = new RegistrateCommOrder(root_inst, client).exec();
                }
                else if(null == session.get_id())
                {
                    ok = new LoginCommOrder(root_inst, client, session).exec();
                }
                else
                {
                    // download() calls force(), so the pause after the echo that asked for a
                    // download ends at once, and this branch serves the request on the next pass.
                    EContentType ect = next_request();
                    if(null != ect)
                    {
                        download_init(ect);
                        // Counted as success whatever DOWNLOAD_INIT answered, so a refused
                        // download does not set the state to OFFLINE.
                        ok = true;
                    }
                    else
                    {
                        ok = new EchoCommOrder(root_inst, client, session).exec();
                        if(ok)
                        {
                            // Only a successful echo waits the full period; a failed one takes the
                            // shorter retry pause below.
                            pause(c5277_instance.INFORM_PERIOD);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Any exception from an order counts as a failed step and does not end the thread.
                root_inst.log(ELogType.ERR, toString(), ex);
                ok = false;
            }

            // During shutdown or disable, a failure skips the pause so the loop ends straight
            // away.
            if(!ok && !shutdown_request && EState.DISABLED != state)
            {
                state = EState.OFFLINE;
                pause(RETRY_PAUSE);
            }
        }

        // Logout is sent only when the loop ended for shutdown, not for DISABLED, while online and
        // holding a session.
        if(shutdown_request && EState.ONLINE == state && null != session.get_id())
        {
            new LogoutCommOrder(root_inst, client, session).exec();
            state = EState.OFFLINE;
        }
        root_inst.log(ELogType.INF, toString(), "stopped, state:" + state);
    }

    // Waits up to l_ms; force(), a state change and shutdown() end the wait early.
    private void pause(long l_ms)
    {
        synchronized(monitor)
        {
            try
            {
                if(!forced && !shutdown_request)
                {
                    // The flags are checked under the same lock that force() takes, so a force()
                    // before this point makes pause() return at once and a force() during the wait
                    // ends it.
                    monitor.wait(l_ms);
                }
            }
            catch(InterruptedException ex)
            {
            }
            // Cleared on every return, so one force() ends at most one pause.
            forced = false;
        }
    }

    public void shutdown()
    {
        shutdown_request = true;
        LinkedList<Downloader> running;
        // The downloaders are copied under the lock, so their shutdown() calls are made without
        // holding it.
        synchronized(downloaders)
        {
            running = new LinkedList<Downloader>(downloaders.values());
        }
        for(Downloader downloader : running)
        {
            downloader.shutdown();
        }
        // Wakes the loop from an echo or retry pause so it sees shutdown_request.
        force();

        // Skips the join when shutdown() runs on the communicator thread, which would only be
        // waiting on itself.
        if(isAlive() && this != Thread.currentThread())
        {
            try
            {
                join(SHUTDOWN_WAIT);
                if(isAlive())
                {
                    // Stuck waiting for a server that does not answer.
                    state = EState.OFFLINE;
                    // The interrupt ends a wait inside pause(); with the state now OFFLINE, the
                    // loop exits without a logout.
                    interrupt();
                    join(RETRY_PAUSE);
                }
            }
            catch(InterruptedException ex)
            {
            }
        }
    }

    public EState get_state()
    {
        return state;
    }

    public void set_state(EState l_state)
    {
        state = l_state;
        if(EState.DISABLED == l_state)
        {
            // Wakes the loop so it leaves now rather than after the current pause.
            force();
        }
    }

    public void force()
    {
        synchronized(monitor)
        {
            forced = true;
            monitor.notifyAll();
        }
    }

    public Client get_client()
    {
        return client;
    }

    public Session get_session()
    {
        return session;
    }

    public void add_order(Order l_order)
    {
        // Orders keep Object.equals, so contains() finds the same object.
        synchronized(orders)
        {
            if(!orders.contains(l_order))
            {
                orders.add(l_order);
            }
        }
    }

    public void add_inform_message(InformMessage l_message)
    {
        synchronized(messages)
        {
            messages.add(l_message);
        }
    }

    LinkedList<Order> get_orders()
    {
        synchronized(orders)
        {
            // A copy is returned so Data can walk it while other threads keep adding.
            return new LinkedList<Order>(orders);
        }
    }

    LinkedList<InformMessage> get_inform_messages()
    {
        synchronized(messages)
        {
            return new LinkedList<InformMessage>(messages);
        }
    }

    // Drops the order only while its state is still the one that was sent (l_sent null: always).
    void order_informed(Order l_order, wObject l_sent)
    {
        synchronized(orders)
        {
            try
            {
                // The order's state changed after the snapshot, so it stays queued and goes out in
                // its new state with the next echo.
                if(null != l_sent && !l_sent.equals(l_order.get_wobjs()))
                {
                    return;
                }
            }
            catch(Exception ex)
            {
                // An order whose current state cannot be written is removed anyway, just as a null
                // snapshot removes it.
                root_inst.log(ELogType.ERR, toString(), ex);
            }
            orders.remove(l_order);
        }
    }

    void messages_informed(Collection<InformMessage> l_sent)
    {
        synchronized(messages)
        {
            messages.removeAll(l_sent);
        }
    }

    public void set_server_project_timestamp(long l_timestamp)
    {
        Project project = root_inst.get_config().get_project();
        Long timestamp = null == project ? null : project.get_timestamp();
        // Compared after unboxing; a missing local project or timestamp also starts the download.
        // Example: server 5 and local 4 ask for PROJECT, and 5 against 5 asks for nothing.
        if(null == timestamp || l_timestamp != timestamp)
        {
            download(EContentType.PROJECT);
        }
    }

    public void set_server_scenarios_timestamp(long l_timestamp)
    {
        ScenariosBlock block = root_inst.get_config().get_scenarios_block();
        Long timestamp = null == block ? null : block.get_timestamp();
        if(null == timestamp || l_timestamp != timestamp)
        {
            download(EContentType.SCENARIOS);
        }
    }

    /**
     * Asks for the content: the communicator thread sends DOWNLOAD_INIT and starts its
     * downloader. Nothing happens while one for that content type is asked for or running.
     */
    public void download(EContentType l_ect)
    {
        synchronized(downloaders)
        {
            // requested.add returns false for a type already waiting, so one condition refuses
            // shutdown, running and pending cases alike.
            if(shutdown_request || downloaders.containsKey(l_ect) || !requested.add(l_ect))
            {
                return;
            }
        }
        root_inst.log(ELogType.INF, toString(), "download requested: " + l_ect);
        // Wakes the loop from its echo pause, so the request does not wait out INFORM_PERIOD.
        force();
    }

    private EContentType next_request()
    {
        synchronized(downloaders)
        {
            // Returns the oldest request without removing it; it stays until download_init
            // finishes, so download() refuses a repeat in the meantime.
            return requested.isEmpty() ? null : requested.iterator().next();
        }
    }

    // One attempt; a failed DOWNLOAD_INIT drops the request (the next inform asks again), and the
    // echo that follows finds out whether the server is still there.
    private void download_init(EContentType l_ect)
    {
        Downloader downloader = null;
        try
        {
            DownloadInitCommOrder order = new DownloadInitCommOrder(root_inst, client, session, l_ect);
            order.exec();
            // Only resp_code decides what happens next; the result of exec() is not used.
            if(EProtocolCode.OK != order.resp_code)
            {
                root_inst.log(ELogType.ERR, toString(), "download init failed: " + l_ect + ", " + order.resp_code);
            }
            else if(EContentType.LAST_VERSION == l_ect)
            {
                downloader = new LastVersionDownloader(root_inst, order.get_id(), order.get_length());
            }
            else if(EContentType.LIBRARIES_INFO == l_ect)
            {
                downloader = new LibrariesDownloader(root_inst, order.get_id(), order.get_length());
            }
            else if(EContentType.PROJECT == l_ect || EContentType.SCENARIOS == l_ect)
            {
                downloader = new Downloader(root_inst, order.get_id(), order.get_length(), content_handler(l_ect));
            }
            else
            {
                root_inst.log(ELogType.ERR, toString(), "no downloader for " + l_ect);
            }
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
        }

        // Removing the request and registering the downloader under one lock means download()
        // never sees the type as free while its downloader is starting. A downloader created after
        // shutdown began is not started.
        synchronized(downloaders)
        {
            requested.remove(l_ect);
            if(null != downloader && !shutdown_request)
            {
                downloaders.put(l_ect, downloader);
                downloader.start();
            }
        }
    }

    // Saves a downloaded project or scenarios block through Config.
    private DownloadHandler content_handler(final EContentType l_ect)
    {
        return new DownloadHandler()
        {
            @Override
            public void done(byte[] l_data)
            {
                try
                {
                    // A parse or save failure is only logged; the type is still freed below, so a
                    // later timestamp that differs can ask again.
                    wObject wobj = wObject.parse(new ByteArrayInputStream(l_data));
                    Config config = root_inst.get_config();
                    if(EContentType.PROJECT == l_ect)
                    {
                        // set_project also resets the triggers of the scenario rules.
                        config.set_project(new Project(root_inst, wobj));
                    }
                    else
                    {
                        config.set_scenarios_block(new ScenariosBlock(root_inst, wobj));
                    }
                    config.save();
                    root_inst.log(ELogType.INF, Communicator.this.toString(), l_ect + " downloaded, " + l_data.length + " bytes");
                }
                catch(Exception ex)
                {
                    root_inst.log(ELogType.ERR, Communicator.this.toString(), ex);
                }
                // All three callbacks free the type, so a later download() of it is accepted.
                remove_downaloder(l_ect);
            }

            @Override
            public void timeout(Exception l_last_exception)
            {
                remove_downaloder(l_ect);
            }

            @Override
            public void cancelled()
            {
                remove_downaloder(l_ect);
            }
        };
    }

    public void remove_downaloder(EContentType l_ect)
    {
        synchronized(downloaders)
        {
            downloaders.remove(l_ect);
        }
    }

    @Override
    public String toString()
    {
        return "Communicator";
    }
}

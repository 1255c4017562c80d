/*
 * Hands out random non-negative session ids and stamps each with its last-use time. alive_update
 * checks and refreshes that stamp. All methods are synchronized on the manager, so one thread at a
 * time touches the map.
 */
package ru.p5277.controller.base.network;

import java.security.SecureRandom;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;

/**
 * Sessions of the local clients; a session not used for SESSION_TIMEOUT ms is dropped.
 */
public class SessionManager
{
    /**
     * Ten minutes, in milliseconds.
     */
    public static final long SESSION_TIMEOUT = 600000;

    private c5277_instance root_inst;
    private final HashMap<Long, Long> alive_by_id = new HashMap<Long, Long>();
    private final SecureRandom random = new SecureRandom();

    public SessionManager(c5277_instance l_root_inst)
    {
        root_inst = l_root_inst;
    }

    public synchronized long create_session()
    {
        // Masking the sign bit keeps ids non-negative. If a new id collides with an existing one,
        // put overwrites that session's stamp.
        long id = random.nextLong() & Long.MAX_VALUE;
        alive_by_id.put(id, System.currentTimeMillis());
        return id;
    }

    public synchronized boolean alive_update(Long l_id)
    {
        Long alive = alive_by_id.get(l_id);
        // An expired session is removed only when it is checked here; one that is never checked
        // again stays in the map until close_session. A session last used at time t is rejected
        // from t + 600001 ms on.
        if(null == alive || System.currentTimeMillis() - alive > SESSION_TIMEOUT)
        {
            alive_by_id.remove(l_id);
            return false;
        }
        alive_by_id.put(l_id, System.currentTimeMillis());
        return true;
    }

    public synchronized void close_session(Long l_id)
    {
        alive_by_id.remove(l_id);
    }
}

/*
 * Collects the records sent with the order into a map keyed by record id. In exec it merges them
 * into the config's records for the target item for a set, replaces its own map with a copy of the
 * config's records, and saves the config for a set. Each path sets a result through set_epr and
 * then calls force, and get_wobjs sends the records back sorted by id.
 */
package ru.p5277.controller.base.local.orders;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;
import java.util.TreeMap;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.CConfigurationRecord;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;

/**
 * Reads (CONFIGURATION_GET) or stores (CONFIGURATION_SET) the configuration records the config
 * keeps for the target item; the reply carries the records (ITEMS) and the result.
 */
public class ConfigurationOrder extends EPROrder
{
    /**
     * Records that arrive with the same id leave only the last one in the map.
     */
    private HashMap<Integer,ConfigurationRecord>  crs = new HashMap<>();

    public ConfigurationOrder(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_wobj) throws Exception
    {
        super(l_root_inst, l_session_id, l_type, l_wobj);
        wObject w_items = l_wobj.get(wDict.ITEMS);
        if(null != w_items)
        {
            for(wObject w_item : w_items.getItems())
            {
                CConfigurationRecord cr = new CConfigurationRecord(w_item);
                crs.put(cr.get_id(), cr);
            }
        }
    }

    @Override
    public void exec()
    {
        if(null == item)
        {
            set_epr(EProcResult.INVALID_DATA);
        }
        else
        {
            try
            {
                HashMap<Integer,ConfigurationRecord> config_crs = root_inst.get_config().get_configuration(item.get_id());
                // The merge and the copy run under one lock on the config's map, so no other code
                // synchronizing on that map can change it between the two steps.
                synchronized(config_crs)
                {
                    if(EControllerOrderType.CONFIGURATION_SET == type)
                    {
                        config_crs.putAll(crs);
                    }
                    // For a get this replaces whatever records came with the order by all stored
                    // ones; for a set the reply echoes the full stored set, not only the records
                    // that were sent.
                    crs = new HashMap<>(config_crs);
                }
                if(EControllerOrderType.CONFIGURATION_SET == type)
                {
                    root_inst.get_config().save();
                }
                set_epr(EProcResult.OK);
            }
            catch(Exception ex)
            {
                root_inst.log(ELogType.ERR, toString(), ex);
                set_epr(EProcResult.FAULT);
            }
        }
        root_inst.get_communicator().force();
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = super.get_wobjs();
        wArray w_items = new wArray(wDict.ITEMS);
        // Sorted by id for a stable order
        for(ConfigurationRecord cr : new TreeMap<>(crs).values())
        {
            w_items.add(CConfigurationRecord.get_wobjs(cr));
        }
        w_result.add(w_items);
        return w_result;
    }
}

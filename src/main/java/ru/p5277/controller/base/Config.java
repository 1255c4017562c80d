/*
 * Loads and stores the controller's persistent state in one folder. The constructor reads the
 * properties, load() then parses the project, the scenarios and the configuration records of each
 * item, and save() writes all of them back. registrate, set_license and reset save by themselves,
 * while set_project and set_scenarios_block only change memory until save() is called.
 * Configuration records are held as a map from item id to a map from record id to record. Each
 * inner map is created on first access and is shared with whoever fetched it.
 */
package ru.p5277.controller.base;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.enums.EProtocolType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Configuration kept in a folder: controller.properties (site_id, protocol, serial, key,
 * watchdog), project.dat, scenarios.dat and configurations.dat (one wprot object each).
 */
public class Config
{
    public static final String PROPERTIES_FILE = "controller.properties";
    public static final String PROJECT_FILE = "project.dat";
    public static final String SCENARIOS_FILE = "scenarios.dat";
    public static final String CONFIGURATIONS_FILE = "configurations.dat";

    private c5277_instance root_inst;
    private File folder;
    private Properties properties = new Properties();
    private Project project = null;
    private ScenariosBlock scenarios_block = null;
    /**
     * Item id to record id to record; get_configuration hands out the inner maps, and save() locks
     * each one while writing it.
     */
    private HashMap<Long, HashMap<Integer, ConfigurationRecord>> configurations = new HashMap<>();

    /**
     * Reads controller.properties at once, so the protocol and the watchdog are known before
     * start(); load() reads the project and the scenarios.
     */
    public Config(c5277_instance l_root_inst, File l_folder) throws Exception
    {
        root_inst = l_root_inst;
        folder = l_folder;
        File file = new File(folder, PROPERTIES_FILE);
        if(file.exists())
        {
            try(InputStream is = new FileInputStream(file))
            {
                properties.load(is);
            }
        }
    }

    public synchronized void load() throws Exception
    {
        wObject w_project = read(PROJECT_FILE);
        // A missing project file leaves no project, but a missing scenarios file gives an empty
        // block, so scenarios_block is non-null after load().
        project = null == w_project ? null : new Project(root_inst, w_project);
        wObject w_scenarios = read(SCENARIOS_FILE);
        scenarios_block = null == w_scenarios ? new ScenariosBlock(root_inst) : new ScenariosBlock(root_inst, w_scenarios);
        // The configuration records of each item: {ID, ITEMS} objects
        wObject w_configurations = read(CONFIGURATIONS_FILE);
        if(null != w_configurations)
        {
            for(wObject w_item : w_configurations.getItems())
            {
                // get_configuration creates the item's map when needed; a record id that appears
                // again replaces the earlier record.
                HashMap<Integer, ConfigurationRecord> crs = get_configuration(w_item.get(wDict.ID).getLong());
                for(wObject w_cr : w_item.get(wDict.ITEMS).getItems())
                {
                    CConfigurationRecord cr = new CConfigurationRecord(w_cr);
                    crs.put(cr.get_id(), cr);
                }
            }
        }
    }

    private wObject read(String l_name) throws Exception
    {
        File file = new File(folder, l_name);
        if(!file.exists())
        {
            // A missing file is not an error; null lets load() fall back to its defaults.
            return null;
        }
        try(InputStream is = new FileInputStream(file))
        {
            return wObject.parse(is);
        }
    }

    private void write(String l_name, wObject l_wobj) throws Exception
    {
        File file = new File(folder, l_name);
        if(null == l_wobj)
        {
            // A null object deletes the file, so a dropped project does not return on the next
            // load().
            file.delete();
            return;
        }
        try(OutputStream os = new FileOutputStream(file))
        {
            l_wobj.write(os);
        }
    }

    public synchronized void save() throws Exception
    {
        // Creates the folder, so the first save also works when the folder does not exist yet.
        folder.mkdirs();
        try(OutputStream os = new FileOutputStream(new File(folder, PROPERTIES_FILE)))
        {
            properties.store(os, null);
        }
        write(PROJECT_FILE, null == project ? null : project.get_wobjs(false, false));
        write(SCENARIOS_FILE, null == scenarios_block ? null : scenarios_block.get_wobjs());
        wArray w_configurations = new wArray(wDict.ITEMS);
        for(Map.Entry<Long, HashMap<Integer, ConfigurationRecord>> entry : configurations.entrySet())
        {
            wObject w_item = new wObject();
            w_item.add(new wNumber(wDict.ID, entry.getKey()));
            wArray w_crs = new wArray(wDict.ITEMS);
            // Locks the item's map, because holders of it from get_configuration may change it
            // while it is written.
            synchronized(entry.getValue())
            {
                for(ConfigurationRecord cr : entry.getValue().values())
                {
                    w_crs.add(CConfigurationRecord.get_wobjs(cr));
                }
            }
            w_item.add(w_crs);
            w_configurations.add(w_item);
        }
        // Written on every save, as an empty array when there are no items, unlike the project and
        // scenarios files.
        write(CONFIGURATIONS_FILE, w_configurations);
    }

    /**
     * Controller released: project and scenarios are dropped; serial and key stay.
     */
    public synchronized void reset() throws Exception
    {
        project = null;
        scenarios_block = new ScenariosBlock(root_inst);
        save();
    }

    public File get_folder() {return folder;}

    public int get_site_id()
    {
        // A missing site_id gives -1; text that is not a number throws NumberFormatException.
        return Integer.parseInt(properties.getProperty("site_id", "-1").trim());
    }

    public EProtocolType get_protocol()
    {
        // Defaults to UDP; the value is trimmed and upper-cased first, so " udp" also matches, and
        // a name with no constant throws IllegalArgumentException.
        return EProtocolType.valueOf(properties.getProperty("protocol", "UDP").trim().toUpperCase());
    }

    public String get_watchdog()
    {
        return properties.getProperty("watchdog");
    }

    public Project get_project() {return project;}

    /**
     * The rules of the scenarios forget what they read of the project it replaces.
     */
    public void set_project(Project l_project)
    {
        project = l_project;
        // Walks every group, every scenario and every EScenarioGroup, and does so even when
        // l_project is null.
        if(null != scenarios_block && null != scenarios_block.get_scenario_groups())
        {
            for(ScenarioGroup group : scenarios_block.get_scenario_groups().values())
            {
                for(Scenario scenario : group.get_scenarios().values())
                {
                    for(EScenarioGroup esg : EScenarioGroup.values())
                    {
                        for(ScenarioRule rule : scenario.get_rules_by_group(esg))
                        {
                            rule.reset_trigger();
                        }
                    }
                }
            }
        }
    }

    public ScenariosBlock get_scenarios_block() {return scenarios_block;}
    public void set_scenarios_block(ScenariosBlock l_scenarios_block) {scenarios_block = l_scenarios_block;}

    public Long get_serial()
    {
        String serial = properties.getProperty("serial");
        // Read as hex to match registrate, e.g. "1f" gives 31; a missing serial gives null, which
        // makes Communicator register.
        return null == serial ? null : Long.parseLong(serial.trim(), 16);
    }

    public String get_key()
    {
        return properties.getProperty("key");
    }

    /**
     * MD5 of the key's UTF-8 bytes, the hash that logins are checked with.
     */
    public byte[] get_hash() throws Exception
    {
        String key = get_key();
        // Null when no key is stored.
        return null == key ? null : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void registrate(long l_serial, String l_key) throws Exception
    {
        properties.setProperty("serial", Long.toHexString(l_serial));
        properties.setProperty("key", l_key);
        // Saves straight away, so after a restart the stored serial means registration is skipped.
        save();
    }

    /**
     * Stores the licence the server sent on the controller of the project it was made for.
     */
    public synchronized void set_license(byte[] l_license, Long l_project_timestamp) throws Exception
    {
        // Without a project that has a controller, nothing is stored or saved.
        if(null != project && null != project.get_controller())
        {
            project.get_controller().set_license(l_license);
            save();
        }
    }

    /**
     * A locally applied project keeps the licence of the project it replaces.
     */
    public byte[] update_license(byte[] l_license, Long l_old_timestamp, Long l_new_timestamp)
    {
        return l_license;
    }

    public synchronized HashMap<Integer, ConfigurationRecord> get_configuration(long l_item_id)
    {
        // Runs under the Config lock, so two callers asking for the same item get the same map.
        return configurations.computeIfAbsent(l_item_id, k -> new HashMap<Integer, ConfigurationRecord>());
    }
}

/*
 * Helpers shared by the controller tests. start() writes the properties file into a folder and
 * starts a c5277_instance on it with a Config and a Loader over its "libraries" subfolder.
 * project(), scenario() and block() build wObject trees whose ids match the constants declared
 * here, and jar() with install() put a one-class jar into the loader. wait_for() polls a condition
 * until it holds or a deadline passes.
 */
package ru.p5277.controller.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EScenarioParamType;
import ru.p5277.controller.base.log.Log;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * Shared test setup: a controller on a folder, a sample project, library jars.
 */
public class Kit
{
    public static final int STANDIN_DEVICE = 10;   // vendor 1 / device 1: standin.lib.StandInDevice
    public static final int SYSTEM_DEVICE = 11;    // vendor 0 / device 1
    public static final int EXEC_SERVICE = 30;     // service type 1: standin.lib.ExecService
    public static final int BRIDGE_SERVICE = 31;   // service type 2: standin.lib.BridgeService

    /**
     * Writes l_properties as the whole properties file, replacing any earlier one, and returns an
     * instance that is not started yet.
     */
    public static c5277_instance root(File l_folder, String l_properties) throws Exception
    {
        l_folder.mkdirs();
        Files.writeString(new File(l_folder, Config.PROPERTIES_FILE).toPath(), l_properties);
        return new c5277_instance(new Log(), "test");
    }

    /**
     * Starts the controller on the folder (site and protocol from its properties); BY_CLIENT loads
     * the configuration and starts no thread and no server.
     */
    public static c5277_instance start(File l_folder, String l_properties, EControllerType l_allowed_type) throws Exception
    {
        c5277_instance root_inst = root(l_folder, l_properties);
        Config config = new Config(root_inst, l_folder);
        // The protocol comes from the Config built on the folder, so "protocol=TCP" in the
        // properties selects TCP; without it the default applies.
        root_inst.start(-1, c5277_instance.CLIENT_TCP_PORT, config, new Loader(new File(l_folder, "libraries")), l_allowed_type, config.get_protocol());
        return root_inst;
    }

    /**
     * l_key may be null for objects placed in arrays; the name is always "item" followed by the
     * id.
     */
    public static wObject item(String l_key, long l_id)
    {
        wObject w_item = new wObject(l_key);
        w_item.add(new wNumber(wDict.ID, l_id));
        w_item.add(new wString(wDict.NAME, "item" + l_id));
        return w_item;
    }

    private static wObject device(long l_id, int l_vendor_id, int l_device_id)
    {
        wObject w_device = item(null, l_id);
        w_device.add(new wNumber(wDict.VENDOR_ID, l_vendor_id));
        w_device.add(new wNumber(wDict.DEVICE_ID, l_device_id));
        return w_device;
    }

    /** Two locations; the stand-in device and the system device in location 1, services, a gateway, two users. */
    public static wObject project(long l_timestamp)
    {
        wObject w_project = new wObject(wDict.PROJECT);
        w_project.add(new wNumber(wDict.TIMESTAMP, l_timestamp));
        wObject w_controller = new wObject(wDict.CONTROLLER);
        w_controller.add(new wNumber(wDict.TYPE_ID, EControllerType.CONTROLLER.get_id()));
        w_project.add(w_controller);
        wArray w_locations = new wArray(wDict.LOCATIONS);
        wObject w_location = item(null, 1);
        wArray w_devices = new wArray(wDict.DEVICES);
        w_devices.add(device(STANDIN_DEVICE, 1, 1));
        w_devices.add(device(SYSTEM_DEVICE, 0, 1));
        w_location.add(w_devices);
        w_locations.add(w_location);
        w_location = item(null, 2);
        w_devices = new wArray(wDict.DEVICES);
        w_devices.add(device(20, 1, 1));
        w_location.add(w_devices);
        w_locations.add(w_location);
        w_project.add(w_locations);
        wArray w_services = new wArray(wDict.SERVICES);
        for(int type_id = 1; type_id <= 2; type_id++)
        {
            // Type 1 gets id 30 (EXEC_SERVICE) and type 2 gets id 31, matching BRIDGE_SERVICE.
            wObject w_service = item(null, EXEC_SERVICE + type_id - 1);
            w_service.add(new wNumber(wDict.SERVICE_TYPE_ID, type_id));
            w_services.add(w_service);
        }
        w_project.add(w_services);
        wArray w_gateways = new wArray(wDict.GATEWAYS);
        w_gateways.add(device(40, 1, 2));
        w_project.add(w_gateways);
        wArray w_users = new wArray(wDict.USERS);
        for(int id = 50; id <= 51; id++)
        {
            wObject w_user = item(null, id);
            w_user.add(new wString(wDict.LOGIN, "user" + id));
            w_users.add(w_user);
        }
        w_project.add(w_users);
        return w_project;
    }

    public static wObject param(long l_id, EScenarioParamType l_type, String l_value)
    {
        wObject w_param = new wObject();
        w_param.add(new wNumber(wDict.ID, l_id));
        w_param.add(new wNumber(wDict.TYPE_ID, l_type.get_id()));
        w_param.add(new wString(wDict.VALUE, l_value));
        return w_param;
    }

    /** A scenario with parameters given as type, value pairs. */
    public static wObject scenario(long l_id, Object... l_params)
    {
        wObject w_scenario = item(null, l_id);
        wArray w_params = new wArray(wDict.PARAMS);
        // Reads the arguments two at a time; parameter ids are l_id * 100 + i, so scenario 5's
        // first parameter gets id 500. An odd count or wrongly typed arguments make this throw.
        for(int i = 0; i < l_params.length; i += 2)
            w_params.add(param(l_id * 100 + i, (EScenarioParamType)l_params[i], (String)l_params[i + 1]));
        w_scenario.add(w_params);
        return w_scenario;
    }

    /** A scenarios block of one group (id 1, location 1). */
    public static wObject block(wObject... l_scenarios)
    {
        wObject w_group = item(null, 1);
        w_group.add(new wNumber(wDict.LOCATION_ID, 1));
        wArray w_scenarios = new wArray(wDict.SCENARIOS);
        for(wObject w_scenario : l_scenarios) w_scenarios.add(w_scenario);
        w_group.add(w_scenarios);
        wArray w_groups = new wArray(wDict.SCENARIO_GROUPS);
        w_groups.add(w_group);
        wObject w_block = new wObject(wDict.SCENARIOS_BLOCK);
        w_block.add(w_groups);
        return w_block;
    }

    /** A jar holding the class with it as the manifest's Main-Class. */
    public static byte[] jar(Class<?> l_class) throws Exception
    {
        Manifest manifest = new Manifest();
        // Manifest-Version is required, since without it the manifest's main attributes are not
        // written.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, l_class.getName());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try(JarOutputStream jos = new JarOutputStream(baos, manifest))
        {
            // Only this one class file goes into the jar; nested classes it uses are not added.
            String name = l_class.getName().replace('.', '/') + ".class";
            jos.putNextEntry(new JarEntry(name));
            try(InputStream is = l_class.getClassLoader().getResourceAsStream(name))
            {
                is.transferTo(jos);
            }
        }
        return baos.toByteArray();
    }

    public static void install(c5277_instance l_root_inst, EContentType l_type, String l_filename, Class<?> l_class) throws Exception
    {
        // The bytes are handed to the loader under l_filename in the folder of l_type, as the jar
        // built by jar() shows.
        l_root_inst.get_loader().put_class(l_type, l_filename, jar(l_class));
    }

    /**
     * Checks the condition every 50 ms and returns true as soon as it holds, false after l_ms;
     * even with l_ms 0 the condition is checked once, and an exception from it propagates.
     */
    public static boolean wait_for(BooleanSupplier l_condition, long l_ms) throws Exception
    {
        long end = System.currentTimeMillis() + l_ms;
        while(!l_condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}

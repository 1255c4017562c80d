package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EScenarioParamType;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ProjectItem;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

class ConfigTest
{
    @TempDir
    File folder;

    private static wObject group(String l_period)
    {
        wObject w_group = Kit.item(wDict.SCENARIO_GROUP, 100);
        w_group.add(new wNumber(wDict.LOCATION_ID, 1));
        wArray w_scenarios = new wArray(wDict.SCENARIOS);
        for(long id = 101; id <= 102; id++)
        {
            wObject w_scenario = Kit.item(null, id);
            wArray w_params = new wArray(wDict.PARAMS);
            wObject w_param = Kit.item(null, id);
            w_param.add(new wNumber(wDict.TYPE_ID, EScenarioParamType.SIMPLE_PERIOD.get_id()));
            w_param.add(new wString(wDict.VALUE, l_period));
            w_params.add(w_param);
            w_scenario.add(w_params);
            w_scenarios.add(w_scenario);
        }
        w_group.add(w_scenarios);
        return w_group;
    }

    @Test
    void project_and_scenarios_survive_a_restart_until_reset() throws Exception
    {
        c5277_instance root_inst = Kit.start(folder, "site_id=0\nserial=1f\nkey=k\n", EControllerType.BY_CLIENT);
        Config config = root_inst.get_config();
        config.set_project(new Project(root_inst, Kit.project(5)));
        ScenariosBlock block = new ScenariosBlock(root_inst);
        ScenarioGroup group = new ScenarioGroup(root_inst, group("08:00-09:00"));
        block.get_scenario_groups().put(group.get_id(), group);
        config.set_scenarios_block(block);
        config.save();

        Config loaded = new Config(root_inst, folder);
        loaded.load();
        assertEquals(config.get_project().get_wobjs(false, false), loaded.get_project().get_wobjs(false, false));
        assertEquals(3, loaded.get_project().get_devices().values().size());
        assertEquals(block.get_wobjs(), loaded.get_scenarios_block().get_wobjs());

        loaded.reset();
        loaded = new Config(root_inst, folder);
        loaded.load();
        assertNull(loaded.get_project());
        assertTrue(loaded.get_scenarios_block().get_scenario_groups().isEmpty());
        assertEquals(0x1f, loaded.get_serial());
    }

    @Test
    void scenario_group_equality_tells_a_changed_group() throws Exception
    {
        c5277_instance root_inst = Kit.root(folder, "");
        ScenarioGroup group = new ScenarioGroup(root_inst, group("08:00-09:00"));
        assertTrue(group.equals((ProjectItem)new ScenarioGroup(root_inst, group("08:00-09:00"))));
        assertFalse(group.equals((ProjectItem)new ScenarioGroup(root_inst, group("08:00-10:00"))));
        assertFalse(group.equals((ProjectItem)null));
    }
}

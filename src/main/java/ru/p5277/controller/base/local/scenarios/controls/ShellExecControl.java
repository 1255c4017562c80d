package ru.p5277.controller.base.local.scenarios.controls;

import c5277_interfaces.enums.ELogType;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * Starts the command line of the value with "sh -c", only while shell execution is allowed; the
 * scenario does not wait for it.
 */
public class ShellExecControl extends SRControl
{
    public ShellExecControl(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);
    }

    @Override
    public boolean order(c5277_instance l_root_inst, Calendar l_calendar, StringBuilder l_sb)
    {
        // Checked on every run, not at build time, so a change of the setting applies to scenarios
        // already loaded.
        if (!l_root_inst.get_shell_execute_alowed())
        {
            l_sb.append("[shell not allowed]");
            return false;
        }

        try
        {
            // start() does not wait for the child. inheritIO sends its output to this process's
            // own streams.
            new ProcessBuilder("sh", "-c", param.get_value()).inheritIO().start();
            l_sb.append("[shell ").append(param.get_value()).append(']');
            return true;
        }
        catch (Exception ex)
        {
            l_root_inst.log(ELogType.ERR, "ShellExecControl", ex);
            return false;
        }
    }
}

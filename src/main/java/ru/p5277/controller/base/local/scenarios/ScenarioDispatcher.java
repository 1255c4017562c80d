/*
 * Runs as a daemon thread that, about once a second, takes the scenario ids asked for since the
 * last pass and checks every scenario of the config's scenarios block. For each one, check derives
 * from its period rules the span it is in, compares it with the span stored on the previous pass,
 * and runs the scenario through exec when it is allowed and either asked or in a new span. Only
 * the requested set is shared with other threads, under its own lock.
 */
package ru.p5277.controller.base.local.scenarios;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.scenarios.info.DeviceMeasures;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureReasonItem;
import ru.p5277.controller.base.local.scenarios.controls.SRControl;
import ru.p5277.controller.base.local.scenarios.controls.ScenariosStopControl;
import ru.p5277.controller.base.local.scenarios.factors.BlockerFactor;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;
import ru.p5277.controller.base.local.scenarios.informs.ScriptInform;
import ru.p5277.controller.base.local.scenarios.periods.CrontabPeriod;
import ru.p5277.controller.base.local.scenarios.periods.SRPeriod;

/**
 * Thread evaluating every scenario of every scenario group once a second. A scenario runs when it
 * was asked to or when its period has just become allowed (a crontab period: in each matching
 * minute), provided that a period allows it (no period: always) and no blocker blocks it. A
 * scenario without a period runs only when asked.
 */
public class ScenarioDispatcher extends Thread
{
    private c5277_instance root_inst;
    private volatile boolean enabled = true;
    /**
     * Ids asked for since the last pass; asking twice before a pass still runs the scenario once.
     */
    private final HashSet<Long> requested = new HashSet<>();
    /**
     * The span each scenario id had on the previous pass; a run by period needs the new span to
     * differ from it.
     */
    private HashMap<Long, Long> allowed_before = new HashMap<>();
    /**
     * Project-wide device measures, built at most once per pass for script informs and cleared at
     * the start of each pass.
     */
    private HashMap<Long, DeviceMeasures> dms;

    public ScenarioDispatcher(c5277_instance l_root_inst)
    {
        root_inst = l_root_inst;
        setName("Scenario dispatcher");
        setDaemon(true);
    }

    /**
     * A system device EXECUTE command asks the scenario whose id is the command's channel.
     */
    public void add_command(Command l_command)
    {
        // The command's channel number is taken as the scenario id.
        exec_scenario(l_command.get_num());
    }

    public void add_commands(LinkedList<Command> l_commands)
    {
        for (Command command : l_commands)
            add_command(command);
    }

    /**
     * The scenario runs at the next pass if its period allows it and nothing blocks it then.
     */
    public void exec_scenario(long l_scenario_id)
    {
        synchronized (requested) { requested.add(l_scenario_id); }
    }

    public void shutdown()
    {
        enabled = false;
        interrupt();
    }

    @Override
    public void run()
    {
        while (enabled)
        {
            try { pass(); }
            catch (Exception ex) { root_inst.log(ELogType.ERR, toString(), ex); }

            try { Thread.sleep(1000); }
            catch (InterruptedException ex) { }
        }
    }

    private void pass()
    {
        HashSet<Long> asked;
        synchronized (requested)
        {
            // Copying and clearing under one lock sends an id asked during the pass on to the next
            // pass instead of losing it.
            asked = new HashSet<>(requested);
            requested.clear();
        }

        ScenariosBlock block = root_inst.get_config().get_scenarios_block();
        if (null == block || null == block.get_scenario_groups()) return;

        Project project = root_inst.get_config().get_project();
        long timestamp = root_inst.get_current_time();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        dms = null;

        for (ScenarioGroup group : block.get_scenario_groups().values())
        {
            // Location is null without a project or when the group's location id is not among its
            // locations; such scenarios can still run but get no script informs.
            Location location = null == project ? null : project.get_locations().get(group.get_location_id());

            for (Scenario scenario : group.get_scenarios().values())
            {
                try { check(group, location, scenario, asked.contains(scenario.get_id()), calendar, timestamp); }
                catch (Exception ex) { root_inst.log(ELogType.ERR, toString(), "Scenario " + scenario.get_id() + ": " + ex); }
            }
        }
    }

    private void check(ScenarioGroup l_group, Location l_location, Scenario l_scenario, boolean l_asked,
                       Calendar l_calendar, long l_timestamp) throws Exception
    {
        boolean has_period = false;
        // The allowed span the period is in: a crontab period's minute, 0 for a simple period, -1
        // when no period allows the scenario.
        long span = -1;
        for (ScenarioRule rule : l_scenario.get_rules_by_group(EScenarioGroup.PERIOD))
            if (rule instanceof SRPeriod)
            {
                has_period = true;
                // The largest allowed span wins, so an allowed crontab period outranks a simple
                // one. A timestamp of 150000 ms gives span 2, the same as 120000 ms, so a second
                // pass in that minute sees no new span.
                if (((SRPeriod)rule).is_allowed(l_calendar))
                    span = Math.max(span, rule instanceof CrontabPeriod ? l_timestamp / 60000 : 0);
            }

        boolean blocked = false;
        for (ScenarioRule rule : l_scenario.get_rules_by_group(EScenarioGroup.FACTOR))
            if (rule instanceof BlockerFactor && ((BlockerFactor)rule).is_blocked(l_calendar)) blocked = true;

        // With no period rules the scenario is allowed unless blocked, but its span stays -1, so
        // it never begins and runs only when asked.
        boolean allowed = (!has_period || -1 != span) && !blocked;
        // The span is stored even while blocked, so a span that begins blocked is used up:
        // unblocking later in the same minute does not run it.
        Long before = allowed_before.put(l_scenario.get_id(), span);
        // A simple period allowed for the first time gives 0 against null and begins; it then
        // stays 0 without beginning again until a disallowed pass stores -1.
        boolean begun = -1 != span && !Long.valueOf(span).equals(before);

        // An asked scenario still has to be allowed, so a request made while its period is closed
        // or a blocker holds is dropped.
        if (allowed && (l_asked || begun))
            exec(l_group, l_location, l_scenario, l_calendar, l_timestamp, l_asked ? "asked" : "period");

        if (null == l_location) return;
        for (ScenarioRule rule : l_scenario.get_rules_by_group(EScenarioGroup.INFORM))
            if (rule instanceof ScriptInform)
            {
                if (null == dms) dms = device_measures(l_location.get_project());
                ((ScriptInform)rule).exec(l_location, l_scenario, l_timestamp, dms, allowed);
            }
    }

    private void exec(ScenarioGroup l_group, Location l_location, Scenario l_scenario, Calendar l_calendar,
                      long l_timestamp, String l_reason)
    {
        StringBuilder sb = new StringBuilder();

        // A failure in one control rule is logged on its own so later rules still run; all rules
        // append to sb, which ends up in the log line.
        for (ScenarioRule rule : l_scenario.get_rules_by_group(EScenarioGroup.CONTROL))
        {
            try
            {
                if (rule instanceof ScenariosStopControl)
                    ((ScenariosStopControl)rule).order(root_inst, l_group.get_scenarios(), sb);
                else if (rule instanceof SRControl)
                    ((SRControl)rule).order(root_inst, l_calendar, sb);
            }
            catch (Exception ex) { root_inst.log(ELogType.ERR, toString(), ex); }
        }

        // Values are keyed by channel number alone, so when two devices of the location share a
        // number, the one iterated last wins.
        Map<Integer, MeasureReasonItem> mris = measure_reasons(l_location);
        for (ScenarioRule rule : l_scenario.get_rules_by_group(EScenarioGroup.INFORM))
        {
            try
            {
                // Script informs are left out here because check already feeds them on each pass,
                // whether the scenario runs or not.
                if (rule instanceof SRInform && !(rule instanceof ScriptInform))
                    ((SRInform)rule).inform(l_location, l_scenario, l_timestamp, mris);
            }
            catch (Exception ex) { root_inst.log(ELogType.ERR, toString(), ex); }
        }

        root_inst.log(ELogType.INF, toString(), "Scenario " + l_scenario.get_id() + " run (" + l_reason + ") " + sb);
    }

    /**
     * The last channel values of the location's devices by channel number.
     */
    private Map<Integer, MeasureReasonItem> measure_reasons(Location l_location)
    {
        HashMap<Integer, MeasureReasonItem> result = new HashMap<>();

        if (null != l_location)
            for (Device device : l_location.get_devices().values())
                if (null != device.get_values())
                    for (Map.Entry<Integer, byte[]> value : device.get_values().entrySet())
                        result.put(value.getKey(), new MeasureReasonItem(value.getValue()));
        return result;
    }

    private HashMap<Long, DeviceMeasures> device_measures(Project l_project)
    {
        HashMap<Long, DeviceMeasures> result = new HashMap<>();

        for (Device device : l_project.get_devices().values())
            result.put(device.get_id(), new DeviceMeasures(device.get_id(), device.get_values()));
        return result;
    }

    @Override
    public String toString()
    {
        return "ScenarioDispatcher";
    }
}

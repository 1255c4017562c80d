package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.*;
import static ru.p5277.controller.base.Kit.param;
import static ru.p5277.controller.base.Kit.scenario;
import static ru.p5277.controller.base.enums.EScenarioParamType.*;

import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.ScenarioDispatcher;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.local.scenarios.periods.CrontabPeriod;
import ru.p5277.controller.base.local.scenarios.periods.SimplePeriod;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

class ScenariosTest
{
    @TempDir
    File folder;
    c5277_instance root_inst;
    ScenarioDispatcher sd;

    @BeforeEach
    void start() throws Exception
    {
        root_inst = Kit.start(folder, "site_id=0\n", EControllerType.BY_CLIENT);
        root_inst.get_config().set_project(new Project(root_inst, Kit.project(1)));
        Kit.install(root_inst, EContentType.DEVICE_LIBRARY, "65537.jar", standin.lib.StandInDevice.class);
        sd = root_inst.get_scenario_dispatcher();
        // Started here and stopped in stop(), so dispatcher activity does not reach past the test.
        sd.start();
    }

    @AfterEach
    void stop()
    {
        sd.shutdown();
    }

    private void block(wObject... l_scenarios) throws Exception
    {
        root_inst.get_config().set_scenarios_block(new ScenariosBlock(root_inst, Kit.block(l_scenarios)));
    }

    private static String push(String l_text)
    {
        // The field string begins with a comma. The text is Base64 encoded using the platform
        // charset, and the two trailing fields are fixed.
        return "," + Base64.getEncoder().encodeToString(l_text.getBytes()) + ",YS53YXY=,P";
    }

    private LinkedList<wObject> messages(long l_scenario_id)
    {
        LinkedList<wObject> result = new LinkedList<>();
        try
        {
            // Each call rescans the whole message list, so the counts it gives include everything
            // since setup.
            for (InformMessage im : root_inst.get_communicator().get_inform_messages())
                if (l_scenario_id == im.get_wobjs().get(wDict.SCENARIO_ID).getLong()) result.add(im.get_wobjs());
        }
        catch (Exception ex) { throw new RuntimeException(ex); }
        return result;
    }

    private HashSet<Long> ids(wObject l_wobj, String l_key, String l_id_key)
    {
        HashSet<Long> result = new HashSet<>();
        // The ids are collected into a set, so duplicates merge and order is lost.
        for (wObject w_item : l_wobj.get(l_key).getItems()) result.add(w_item.get(l_id_key).getLong());
        return result;
    }

    @Test
    void system_command_runs_devices_control_and_inform() throws Exception
    {
        block(scenario(5, DEVICES_CONTROL, "10:1:0A;10:10:FF", EVERYBODY_INFORM, push("t ID01 ID0A")));
        // An EXECUTE command on the system device with channel 5 is expected to start scenario 5.
        sd.add_command(new Command(root_inst, ECommandSource.CLIENT, ECommandType.EXECUTE, Kit.SYSTEM_DEVICE, 5, new byte[0], 0));

        assertTrue(Kit.wait_for(() -> 1 == messages(5).size(), 5000));
        // The control step "10:1:0A" is expected to leave {0x0A} on channel 1 of device 10.
        assertArrayEquals(new byte[] {0x0A}, root_inst.get_config().get_project().get_devices().get(10L).get_values().get(1));
        assertEquals(Set.of(1L, 10L), ids(messages(5).getFirst(), wDict.MEASURES, wDict.ID));
    }

    @Test
    void periods_and_blocker_decide_runs() throws Exception
    {
        // The controller's clock 5 s into a minute, so the crontab's next run comes only with the next delta
        long delta = (System.currentTimeMillis() / 60000 + 3) * 60000 + 5000 - System.currentTimeMillis();
        root_inst.set_time_delta(delta);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(root_inst.get_current_time());
        int hour = now.get(Calendar.HOUR_OF_DAY);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The span runs from one hour before to one hour after the controller's time, in minute
        // precision.
        String span = format.format(now.getTimeInMillis() - 3600000) + "," + format.format(now.getTimeInMillis() + 3600000);
        // Remote logging is turned on so that the bad period of scenario 1 ends up in the log
        // records checked below.
        root_inst.get_log().set_remote_logging(true);
        block(scenario(1, SIMPLE_PERIOD, "25:99-26:00", EVERYBODY_INFORM, push("bad")),
              scenario(2, CRONTAB_PERIOD, "* * * * *", EVERYBODY_INFORM, push("cron")),
              scenario(3, SIMPLE_PERIOD, String.format("%02d:00-%02d:00", (hour + 2) % 24, (hour + 3) % 24), EVERYBODY_INFORM, push("x")),
              scenario(4, BLOCKER_FACTOR, span, EVERYBODY_INFORM, push("b")));
        // Scenario 4 is run by hand while the controller's time lies inside its blocker span; it
        // is expected to send no message.
        sd.exec_scenario(4);

        assertTrue(Kit.wait_for(() -> 1 == messages(2).size(), 5000));
        // The crontab must not fire again within 2.5 s, because the shifted clock stays in the
        // same minute.
        Thread.sleep(2500);
        assertEquals(1, messages(2).size());
        assertEquals(0, messages(3).size());
        assertEquals(0, messages(4).size());
        // Moving the clock one minute ahead must bring the second crontab run.
        root_inst.set_time_delta(delta + 60000);
        assertTrue(Kit.wait_for(() -> 2 == messages(2).size(), 5000));
        assertTrue(root_inst.get_log().get_records().toString().contains("25:99-26:00"));

        SimplePeriod night = new SimplePeriod(root_inst, new ScenarioParam(param(1, SIMPLE_PERIOD, "22:00-06:00")));
        // The period wraps midnight, so 23:30 and 05:00 are inside it and 12:00 is outside.
        assertTrue(night.is_allowed(at(3, 23, 30)));
        assertTrue(night.is_allowed(at(3, 5, 0)));
        assertFalse(night.is_allowed(at(3, 12, 0)));
        // This allows minutes 0, 15, 30 and 45 in hours 8 to 10 on weekday 1 or 3. So 8:20 is
        // off-step, 11:00 is out of hours and the 2nd is a Tuesday.
        CrontabPeriod cron = new CrontabPeriod(root_inst, new ScenarioParam(param(2, CRONTAB_PERIOD, "*/15 8-10 * * 1,3")));
        assertTrue(cron.is_allowed(at(1, 8, 15)));  // Monday
        assertTrue(cron.is_allowed(at(3, 10, 45))); // Wednesday
        assertFalse(cron.is_allowed(at(1, 8, 20)));
        assertFalse(cron.is_allowed(at(1, 11, 0)));
        assertFalse(cron.is_allowed(at(2, 9, 30))); // Tuesday
        // Minute 60 is out of range and must be rejected.
        assertThrows(ParseException.class, () -> new CrontabPeriod(root_inst, new ScenarioParam(param(4, CRONTAB_PERIOD, "60 * * * *"))));
    }

    /** January l_day 2024 (the 1st is a Monday). */
    private static Calendar at(int l_day, int l_hour, int l_minute)
    {
        Calendar result = Calendar.getInstance();
        // Calendar.set leaves the milliseconds from getInstance() as they were and uses the
        // default time zone.
        result.set(2024, Calendar.JANUARY, l_day, l_hour, l_minute, 0);
        return result;
    }

    @Test
    void controls_run_scenarios_shell_and_external() throws Exception
    {
        File touched = new File(folder, "touched");
        block(scenario(1, SCENARIOS_EXEC_CONTROL, "2"),
              scenario(2, EVERYBODY_INFORM, push("two")),
              scenario(3, SHELL_EXEC_CONTROL, "touch " + touched.getPath(), EVERYBODY_INFORM, push("three")),
              scenario(4, EXTERNAL_SCENARIO_EXEC, "77"));
        // With shell execution off, scenario 3 must still send its inform, but the file must not
        // be created.
        root_inst.set_shell_execute_alowed(false);
        sd.exec_scenario(1);
        sd.exec_scenario(3);
        sd.exec_scenario(4);

        assertTrue(Kit.wait_for(() -> 1 == messages(2).size() && 1 == messages(3).size(), 5000));
        // The external scenario is expected to show up as the first queued order, carrying ID 77.
        Order order = root_inst.get_communicator().get_orders().getFirst();
        assertEquals(EControllerOrderType.EXTERNAL_SCENARIO_EXEC, order.get_type());
        assertEquals(77L, order.get_wobjs().get(wDict.ID).getLong());
        // The pause gives a shell step that would wrongly run time to create the file before
        // absence is checked.
        Thread.sleep(300);
        assertFalse(touched.exists());

        root_inst.set_shell_execute_alowed(true);
        sd.exec_scenario(3);
        assertTrue(Kit.wait_for(touched::exists, 5000));
    }

    @Test
    void script_inform_sends_script_messages() throws Exception
    {
        Kit.install(root_inst, EContentType.INFORM_SCRIPT, "EchoInformScript.jar", standin.lib.EchoInformScript.class);
        block(scenario(1, SCRIPT_INFORM, "standin.lib.EchoInformScript,eA==,eQ=="));

        assertTrue(Kit.wait_for(() -> !messages(1).isEmpty(), 5000));
        // The script is expected to address users 50 and 51 from project 1.
        assertEquals(Set.of(50L, 51L), ids(messages(1).getFirst(), wDict.MESSAGES, wDict.USER_ID));

        // A new project's users reach the script
        wObject w_project = Kit.project(2);
        wObject w_user = Kit.item(null, 52);
        w_user.add(new wString(wDict.LOGIN, "user52"));
        w_project.get(wDict.USERS).add(w_user);
        // Setting a new project must pass its user 52 on to the script's next messages.
        root_inst.get_config().set_project(new Project(root_inst, w_project));
        assertTrue(Kit.wait_for(() -> ids(messages(1).getLast(), wDict.MESSAGES, wDict.USER_ID).contains(52L), 5000));
    }
}

// PLACEHOLDER
package ru.p5277.controller.base.local.scenarios;
import java.util.LinkedList;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.commands.Command;
public class ScenarioDispatcher {
 public ScenarioDispatcher(c5277_instance l_root_inst) {}
 public void start() {}
 public void shutdown() {}
 public void add_command(Command l_c) {}
 public void add_commands(LinkedList<Command> l_c) {}
 public void exec_scenario(long l_id) {}
}

// PLACEHOLDER
package ru.p5277.controller.base.local.commands;
public class CommandsContainer {
 public void add(Command l_c) {}
 public void cancel(int l_num) {}
}

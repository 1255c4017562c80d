// PLACEHOLDER
package ru.p5277.controller.base.services;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
public class AudioManager {
 public AudioManager(c5277_instance l_root_inst) {}
 public void play(Scenario l_s, String l_f, boolean l_loop, boolean l_st, int l_vol) {}
 public void stop(Scenario l_s) {}
}

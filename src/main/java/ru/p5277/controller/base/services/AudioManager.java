/*
 * Plays sound files for scenarios and stops them per scenario. play() resolves the file name under
 * the configuration folder's audio subfolder, opens a Clip, sets its gain from a 0..100 volume,
 * files the clip under the scenario id and then starts it once or in a loop. Each clip's STOP
 * listener and stop(scenario) change the shared clips map and its lists only while holding the
 * map's lock.
 */
package ru.p5277.controller.base.services;

import c5277_interfaces.enums.ELogType;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;

/**
 * Plays the audio files of "<config folder>/audio" for scenarios; stop(scenario) stops the clips of
 * that scenario. Without an audio device a play is only logged.
 */
public class AudioManager
{
    private c5277_instance root_inst;
    /**
     * Clips still playing, keyed by scenario id; a list is created by the first play for that id
     * and dropped by stop().
     */
    private final HashMap<Long, LinkedList<Clip>> clips = new HashMap<>();

    public AudioManager(c5277_instance l_root_inst)
    {
        root_inst = l_root_inst;
    }

    /**
     * l_volume: 0..100 percent, applied where the line has a master gain.
     */
    public void play(Scenario l_scenario, String l_filename, boolean l_loop, boolean l_stoppable, int l_volume)
    {
        // A name with subfolders resolves below the audio folder the same way any relative path
        // would.
        File file = new File(new File(root_inst.get_config().get_folder(), "audio"), l_filename);

        try
        {
            // AudioSystem.getClip throws IllegalArgumentException when no mixer offers a clip,
            // which the first catch reports as a missing device.
            final Clip clip = AudioSystem.getClip();
            // The stream is closed once the data is loaded into the clip; the clip itself stays
            // open until it stops.
            try (AudioInputStream ais = AudioSystem.getAudioInputStream(file)) { clip.open(ais); }

            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
            {
                FloatControl gain = (FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);
                // Percent to decibels: 100 gives 0 dB, 50 gives about -6 dB, and 0 is raised to 1
                // first so the log stays finite, giving -40 dB.
                float db = (float)(20 * Math.log10(Math.max(l_volume, 1) / 100.0));
                // Clamped to the control's range, because FloatControl.setValue rejects values
                // outside its minimum and maximum.
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
            }

            final LinkedList<Clip> scenario_clips;
            synchronized (clips)
            {
                // The list is taken and the clip added under the same lock that stop() uses, so a
                // concurrent stop either sees this clip or runs before its list exists.
                if (!clips.containsKey(l_scenario.get_id())) clips.put(l_scenario.get_id(), new LinkedList<Clip>());
                scenario_clips = clips.get(l_scenario.get_id());
                scenario_clips.add(clip);
            }
            // a clip that ends (or is stopped) is closed and forgotten
            clip.addLineListener(new LineListener()
            {
                @Override
                public void update(LineEvent l_event)
                {
                    // Only STOP matters; the START and OPEN events of the same clip are ignored.
                    if (LineEvent.Type.STOP != l_event.getType()) return;
                    // Removes from the captured list, which may already have been detached from
                    // the map by stop(); that is harmless.
                    synchronized (clips) { scenario_clips.remove(clip); }
                    clip.close();
                }
            });

            // A looping clip never ends on its own, so only stop(scenario) ends it.
            if (l_loop) clip.loop(Clip.LOOP_CONTINUOUSLY);
            else clip.start();
            root_inst.log(ELogType.DBG, toString(), "Playing " + file);
        }
        catch (LineUnavailableException | IllegalArgumentException ex)
        {
            root_inst.log(ELogType.WRN, toString(), "No audio device, " + file + " not played: " + ex);
        }
        catch (Exception ex)
        {
            // Any other failure, such as an unreadable or unsupported file, is logged as an error
            // and the play is dropped.
            root_inst.log(ELogType.ERR, toString(), file + " not played: " + ex);
        }
    }

    public void stop(Scenario l_scenario)
    {
        // The list is copied so that the loop below runs outside the lock while the STOP listeners
        // remove clips from the original list.
        LinkedList<Clip> scenario_clips = new LinkedList<>();
        synchronized (clips)
        {
            // Detaching the whole entry means later plays for this scenario start a fresh list; a
            // scenario with no clips leaves the copy empty.
            if (clips.containsKey(l_scenario.get_id())) scenario_clips.addAll(clips.remove(l_scenario.get_id()));
        }

        for (Clip clip : scenario_clips)
        {
            // Stopping fires each clip's STOP listener, which also closes it.
            clip.stop();
            clip.close();
        }
    }

    @Override
    public String toString()
    {
        return "AudioManager";
    }
}

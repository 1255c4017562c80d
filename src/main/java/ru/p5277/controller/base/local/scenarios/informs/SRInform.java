/*
 * Base for inform rules that notify when a scenario fires. The constructor decodes the
 * comma-separated parameter value: part 1 is Base64 UTF-8 text scanned for measure ids, part 2 a
 * Base64 list of audio file names, part 3 the method letters, and parts 4 and 5 the volume and
 * audio flags. inform plays a sound and/or queues an InformMessage with the requested measure
 * values, and inform_stop halts a stoppable sound.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import c5277_interfaces.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureReasonItem;

public abstract class SRInform extends ScenarioRule
{
    protected static final String AUDIO_SIGN = "A";
    protected static final String PUSH_SIGN = "P";
    protected static final String EMAIL_SIGN = "E";
    protected static final String SMS_SIGN = "S";
    protected static final String TELEGRAM_SIGN = "T";
    /**
     * ASTOP_SIGN and ALOOP_SIGN are only looked for in the audio-flags part, so ASTOP_SIGN sharing
     * its letter with SMS_SIGN, which is looked for in the methods part, does not mix them up.
     */
    protected static final String ASTOP_SIGN = "S";
    protected static final String ALOOP_SIGN = "L";

    protected String[] filenames;
    protected String methods = "";
    protected int volume = 100;
    protected boolean audio_loop = false;
    protected boolean audio_stoppable = false;
    /**
     * Measure ids named in the message text; filled once by the constructor and read on each
     * inform call.
     */
    protected final Set<Integer> requested_mids = new HashSet<>();

    public SRInform(c5277_instance l_root_inst, ScenarioParam l_param) throws Exception
    {
        super(l_root_inst, l_param);

        String[] parts = l_param.get_value().split(",");

        String text = new String(Utils.parseBase64Binary(parts[1]), "UTF-8");
        // Each match is "ID" followed by exactly two hex digits, so "ID1F" adds measure id 31, and
        // in "ID1F2" the trailing 2 is not part of the id.
        Pattern pattern = Pattern.compile("ID[0-9a-fA-F][0-9a-fA-F]");
        Matcher matcher = pattern.matcher(text);

        // collect measure ids referenced in the text as "IDxx"
        for (int pos = 0; matcher.find(pos); pos = matcher.end())
            requested_mids.add(Integer.parseInt(text.substring(matcher.start()+2, matcher.end()), 16));

        filenames = new String(Utils.parseBase64Binary(parts[2]), "UTF-8").split(",");
        // Parts after the file list are optional: with only three parts no method letter is
        // present, so inform does nothing, and volume and flags are read only when there are at
        // least six parts.
        if (4 <= parts.length) methods = parts[3];
        if (6 <= parts.length)
        {
            // A volume that does not parse leaves the default of 100.
            try { volume = Integer.parseInt(parts[4]); }
            catch(Exception ex) {};

            audio_loop = parts[5].contains(ALOOP_SIGN);
            audio_stoppable = parts[5].contains(ASTOP_SIGN);
        }
    }

    public static SRInform get(c5277_instance l_root_inst, ScenarioParam l_sp) throws Exception
    {
        switch (l_sp.get_type())
        {
            case NOBODY_INFORM: return null;
            case ONLY_ME_INFORM: return new OnlyMeInform(l_root_inst, l_sp);
            case EVERYBODY_INFORM: return new EverybodyInform(l_root_inst, l_sp);
            case GROUP_INFORM: return new GroupInform(l_root_inst, l_sp);
            case SCRIPT_INFORM: return new ScriptInform(l_root_inst, l_sp);
            default: throw new UnsupportedOperationException();
        }
    }

    public boolean inform(Location l_location, Scenario l_scenario, long l_exec_timestamp,
                          Map<Integer, MeasureReasonItem> l_mris_by_mid) throws Exception
    {
        InformMessage im = new InformMessage(root_inst, param.get_id(), l_location.get_id(),
                                             l_scenario.get_id(), l_exec_timestamp);

        if (methods.contains(AUDIO_SIGN))
        {
            // With a single file that file is always used; otherwise a file is picked uniformly at
            // random on each call.
            int index = 1 == filenames.length? 0 : (new Random()).nextInt(filenames.length);

            root_inst.get_audio_manager().play(
                    l_scenario, filenames[index].trim(), audio_loop, audio_stoppable, volume
            );
        }

        if (methods.contains(SMS_SIGN) || methods.contains(EMAIL_SIGN) ||
            methods.contains(PUSH_SIGN) || methods.contains(TELEGRAM_SIGN))
        {
            // A measure named in the text but missing from the map is left out; a present measure
            // with no last value is sent as the string "null".
            if (!requested_mids.isEmpty())
                for (Integer mid : requested_mids)
                {
                    MeasureReasonItem mri = l_mris_by_mid.get(mid);
                    if (null != mri)
                        im.add_measure(mid, null == mri.get_last_value_str()? "null":mri.get_last_value_str());
                }

            root_inst.get_communicator().add_inform_message(im);
        }

        return true;
    }

    public void inform_stop(Scenario l_scenario)
    {
        if (audio_stoppable && methods.contains(AUDIO_SIGN))
            root_inst.get_audio_manager().stop(l_scenario);
    }

    @Override
    public void reset_trigger() { }
}

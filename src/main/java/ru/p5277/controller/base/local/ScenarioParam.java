/*
 * Holds one scenario parameter as read and writes it back unchanged; the rules parse its value
 * text.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EScenarioParamType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * A parameter of a scenario: ID, TYPE_ID (EScenarioParamType id), VALUE (text as the rule of
 * that type reads it).
 */
public class ScenarioParam
{
    private long id;
    private EScenarioParamType type;
    private String value;

    public ScenarioParam(wObject l_wobj)
    {
        id = ProjectItem.need(l_wobj, wDict.ID).getLong();
        // Both ID and TYPE_ID are required, and an unknown type id makes fromInt throw
        // IllegalArgumentException.
        type = EScenarioParamType.fromInt(ProjectItem.need(l_wobj, wDict.TYPE_ID).getInteger());
        // A missing VALUE becomes the empty string. get_wobjs then writes VALUE as an empty
        // string, so writing the parameter back adds the key.
        value = l_wobj.contains(wDict.VALUE) ? l_wobj.get(wDict.VALUE).getString() : "";
    }

    public long get_id()
    {
        return id;
    }

    public EScenarioParamType get_type()
    {
        return type;
    }

    public String get_value()
    {
        return value;
    }

    public wObject get_wobjs()
    {
        wObject w_result = new wObject();
        w_result.add(new wNumber(wDict.ID, id));
        w_result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        w_result.add(new wString(wDict.VALUE, value));
        return w_result;
    }

    @Override
    public String toString()
    {
        // This text appears in Scenario's log record when a parameter's rule is skipped.
        return "ScenarioParam " + id + " " + type + " '" + value + "'";
    }
}

/*
 * Reads a project user's login and group from a protocol object and writes the user back out as
 * the base item's object plus LOGIN and GROUP_ID.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * A user of the project: ID, NAME, LOGIN, GROUP_ID (optional, 0).
 */
public class User extends ProjectItem
{
    private String login;
    private long group_id;

    public User(c5277_instance l_root_inst, wObject l_wobj)
    {
        super(l_root_inst, l_wobj);
        login = need(l_wobj, wDict.LOGIN).getString();
        // A missing GROUP_ID becomes 0, and get_wobjs always writes the field, so an absent group
        // comes back out as 0.
        group_id = l_wobj.contains(wDict.GROUP_ID) ? l_wobj.get(wDict.GROUP_ID).getLong() : 0;
    }

    public String get_login()
    {
        return login;
    }

    @Override
    public wObject get_wobjs() throws Exception
    {
        wObject w_result = new_wobjs(null);
        w_result.add(new wString(wDict.LOGIN, login));
        w_result.add(new wNumber(wDict.GROUP_ID, group_id));
        return w_result;
    }
}

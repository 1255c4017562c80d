package ru.p5277.controller.base.local.scenarios.informs;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * Informs one user: part 0 of the value is the user id.
 */
public class OnlyMeInform extends SRInform
{
    public OnlyMeInform(c5277_instance l_root_inst, ScenarioParam l_param) throws Exception
    {
        // Adds nothing to SRInform; the class itself marks the single-user kind.
        super(l_root_inst, l_param);
    }
}

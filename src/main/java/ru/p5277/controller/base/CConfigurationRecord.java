/*
 * Converts configuration records between wire objects and ConfigurationRecord instances for the
 * records that Config keeps in configurations.dat. The constructor reads ID as an integer and
 * leaves the value unset when VALUE is absent. get_wobjs writes ID in every case and writes VALUE
 * only when it is non-null, so a record without a value writes and reads back the same way.
 */
package ru.p5277.controller.base;

import c5277_configuration.ConfigurationRecord;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * A configuration record read from and written to a wire object {ID, VALUE}; ID is required.
 */
public class CConfigurationRecord extends ConfigurationRecord
{
    public CConfigurationRecord(wObject l_wobj) throws Exception
    {
        id = l_wobj.get(wDict.ID).getInteger();
        if(l_wobj.contains(wDict.VALUE))
        {
            value = l_wobj.get(wDict.VALUE).getString();
        }
    }

    public static wObject get_wobjs(ConfigurationRecord l_cr)
    {
        wObject w_result = new wObject();
        w_result.add(new wNumber(wDict.ID, l_cr.get_id()));
        if(null != l_cr.get_value())
        {
            w_result.add(new wString(wDict.VALUE, l_cr.get_value()));
        }
        return w_result;
    }
}

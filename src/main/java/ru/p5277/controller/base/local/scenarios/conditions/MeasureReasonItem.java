package ru.p5277.controller.base.local.scenarios.conditions;

import c5277_interfaces.Utils;

/**
 * The last value of a measure (a device channel), given to an inform.
 */
public class MeasureReasonItem
{
    private byte[] last_value;

    public MeasureReasonItem(byte[] l_last_value)
    {
        // The array is kept as given, not copied, so later changes to it show in the hex string.
        last_value = l_last_value;
    }

    /**
     * The last value in hex, or null when there is none.
     */
    public String get_last_value_str()
    {
        return null == last_value ? null : Utils.printHexBinary(last_value);
    }
}

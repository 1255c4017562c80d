/*
 * Controller kinds, each identified by its ordinal, so declaration order fixes their ids.
 */
package ru.p5277.controller.base.enums;

public enum EControllerType
{
    RELEASED, CONTROLLER, CLOUD, BY_CLIENT;

    public int get_id()
    {
        return ordinal();
    }

    public static EControllerType fromInt(int l_id)
    {
        return values()[l_id];
    }
}

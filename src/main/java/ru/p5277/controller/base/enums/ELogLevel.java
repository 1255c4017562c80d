package ru.p5277.controller.base.enums;

/**
 * Log level: a record is printed when its type's level is at or below the current one.
 */
public enum ELogLevel
{
    /**
     * The order is both the stored id and the ranking, with ERROR lowest.
     */
    ERROR, WARNING, INFO, DEBUG;

    public int get_id()
    {
        return ordinal();
    }

    public static ELogLevel fromInt(int l_id)
    {
        return values()[l_id];
    }
}

package ru.p5277.controller.base.enums;

/**
 * State of the connection to the server.
 */
public enum EState
{
    OFFLINE, ONLINE, DISABLED
}

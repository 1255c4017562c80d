package ru.p5277.controller.base.local.interfaces;

/**
 * A hardware interface (the external Bluetooth one) an embedding program may hand to start().
 */
public interface RealInterface
{
}

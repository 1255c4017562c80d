package ru.p5277.controller.base.data;

/**
 * Handler of inform events that an embedding program may hand to the controller
 * (c5277_instance.set_me_handler); nothing in the core calls it.
 */
public interface InformEventHandler
{
}

package ru.p5277.controller.base.data;

/**
 * Base of the orders; it holds no state of its own.
 */
public class RepeateCounter
{
}

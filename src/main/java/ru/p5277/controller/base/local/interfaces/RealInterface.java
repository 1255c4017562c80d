// PLACEHOLDER
package ru.p5277.controller.base.local.interfaces;
public interface RealInterface {}

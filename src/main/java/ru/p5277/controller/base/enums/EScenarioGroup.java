// PLACEHOLDER
package ru.p5277.controller.base.enums;
public enum EScenarioGroup { PERIOD, FACTOR, CONTROL, INFORM }

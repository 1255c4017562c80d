// PLACEHOLDER
package ru.p5277.controller.base.data;
public class RepeateCounter {}

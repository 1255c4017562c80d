// PLACEHOLDER
package ru.p5277.controller.base.local;
public class User extends ProjectItem {
 public String get_login() { return null; }
}

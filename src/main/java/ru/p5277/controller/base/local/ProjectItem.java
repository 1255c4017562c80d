// PLACEHOLDER
package ru.p5277.controller.base.local;
public class ProjectItem {
 protected long id;
 public long get_id() { return id; }
 public boolean equals(ProjectItem l_item) { return false; }
}

// PLACEHOLDER
package ru.p5277.controller.base.local;
import java.util.Collection;
import java.util.LinkedHashMap;
public class ProjectItemsContainer<T extends ProjectItem> {
 private LinkedHashMap<Long,T> items=new LinkedHashMap<>();
 public T get(Long l_id) { return items.get(l_id); }
 public void put(T l_item) { items.put(l_item.get_id(), l_item); }
 public Collection<T> values() { return items.values(); }
}

/*
 * Keeps items by id under one lock. A put with an existing id replaces the item but keeps its
 * first position. values returns a copy, which callers can iterate while other threads put.
 */
package ru.p5277.controller.base.local;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Project items by id, kept in the order they were put.
 */
public class ProjectItemsContainer<T extends ProjectItem>
{
    private final LinkedHashMap<Long, T> items = new LinkedHashMap<>();

    public synchronized T get(Long l_id)
    {
        return items.get(l_id);
    }

    public synchronized void put(T l_item)
    {
        items.put(l_item.get_id(), l_item);
    }

    public synchronized Collection<T> values()
    {
        return new ArrayList<>(items.values());
    }
}

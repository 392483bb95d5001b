package com.dorlezo.transplantbuddy.event_bus;

/**
 * Bus event about one changed item or several. updateType tells what happened: 1 created,
 * 2 deleted, 3 updated.
 */
public class ModelEvent<T> {
    public final T item;
    public final T[] items;
    public final int updateType;

    public ModelEvent(T item, int updateType) {
        this.item = item;
        this.items = null;
        this.updateType = updateType;
    }

    public ModelEvent(T[] items, int updateType) {
        this.item = null;
        this.items = items;
        this.updateType = updateType;
    }
}

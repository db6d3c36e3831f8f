package com.adventnet.la.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most capacity entries: when it is full, a new entry drops the oldest.
 */
public class FixedHashMap extends LinkedHashMap {

    private final int capacity;

    public FixedHashMap(final int capacity) {
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry eldest) {
        return this.size() > this.capacity;
    }
}

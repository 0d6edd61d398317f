// Stand-in for Firebase's DataSnapshot: an immutable copy of a node of the in-memory tree; not the real library.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = copy(value, true);
    }

    public String getKey() {
        return key;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    /** A node with children reads as a HashMap; whole numbers as Long, others as Double. */
    public Object getValue() {
        return copy(value, false);
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(getValue());
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value, boolean ordered) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = ordered ? new LinkedHashMap<String, Object>() : new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            map.put(e.getKey(), copy(e.getValue(), ordered));
        }
        return map;
    }
}

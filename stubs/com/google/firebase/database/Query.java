// Stand-in for Firebase's Query: orders and filters the children of a node of the in-memory tree; not the real library.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final boolean filtered;
    private final Object equalTo;

    Query(FirebaseDatabase db, List<String> path, String orderBy, boolean filtered, Object equalTo) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String child) {
        return new Query(db, path, child, filtered, equalTo);
    }

    /**
     * Only a String overload exists here; Firebase also accepts double and boolean values.
     */
    public Query equalTo(String value) {
        return new Query(db, path, orderBy, true, value);
    }

    /** Calls the listener at once with the current data and again after every write that changes it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    /** Stops calling the listener (here wherever it was added). */
    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object value = db.read(path);
        if (orderBy != null && value instanceof Map) {
            List<Map.Entry<String, Object>> children = new ArrayList<Map.Entry<String, Object>>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (!filtered || Objects.equals(child(e), equalTo)) {
                    children.add(e);
                }
            }
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int r = compareValues(child(a), child(b));
                    // Ties fall back to plain string order of keys, whereas Firebase puts keys
                    // that parse as 32-bit integers first, in numeric order.
                    return r != 0 ? r : a.getKey().compareTo(b.getKey());
                }
            });
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : children) {
                result.put(e.getKey(), e.getValue());
            }
            value = result.isEmpty() ? null : result;
        }
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }

    private Object child(Map.Entry<String, Object> e) {
        return e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(orderBy) : null;
    }

    // Firebase order: null, booleans, numbers, strings, then nodes with children.
    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object x, Object y) {
        int r = rank(x) - rank(y);
        if (r != 0 || x == null || x instanceof Map) {
            return r;
        }
        if (x instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        return ((Comparable<Object>) x).compareTo(y);
    }
}

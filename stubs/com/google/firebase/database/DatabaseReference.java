// Stand-in for Firebase's DatabaseReference: a path in the in-memory tree; setValue stores beans
// as maps of their getters; not the real library.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, false, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, join(new ArrayList<String>(this.path), path));
    }

    /** A child under a new unique key; keys sort in creation order. */
    public DatabaseReference push() {
        // Keys come from a process-wide counter, not Firebase's timestamp-plus-random push IDs.
        return child(db.newKey());
    }

    /**
     * The write and every listener call it causes finish before this returns; Firebase's setValue
     * returns a Task instead.
     */
    public void setValue(Object value) {
        try {
            db.write(path, convert(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static List<String> join(List<String> path, String more) {
        for (String key : more.split("/")) {
            if (!key.isEmpty()) {
                path.add(key);
            }
        }
        return path;
    }

    // Leaves: String, Boolean, Long (whole numbers, Date as getTime()), Double; anything else a map.
    private static Object convert(Object v) throws ReflectiveOperationException {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double) {
            return v;
        }
        if (v instanceof Float) {
            return ((Float) v).doubleValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        Map<String, Object> map = new TreeMap<String, Object>();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                put(map, String.valueOf(e.getKey()), convert(e.getValue()));
            }
        } else {
            // Only public getters are read, not the public fields Firebase also maps, and a List
            // is read as bean properties rather than stored as an index-keyed node.
            for (Method m : v.getClass().getMethods()) {
                String n = m.getName();
                Class<?> t = m.getReturnType();
                if (m.getParameterTypes().length > 0 || Modifier.isStatic(m.getModifiers()) || n.equals("getClass")
                        || m.getDeclaringClass().isInterface()) {
                    continue;
                }
                if (n.startsWith("get") && n.length() > 3 && t != void.class) {
                    put(map, decapitalize(n.substring(3)), convert(m.invoke(v)));
                } else if (n.startsWith("is") && n.length() > 2 && (t == boolean.class || t == Boolean.class)) {
                    put(map, decapitalize(n.substring(2)), convert(m.invoke(v)));
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static String decapitalize(String name) {
        if (name.length() > 1 && Character.isUpperCase(name.charAt(1)) && Character.isUpperCase(name.charAt(0))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}

// Stand-in for Firebase's FirebaseDatabase: an in-memory JSON tree for the app's process whose
// value listeners are called synchronously; not the real library.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new TreeMap<String, Object>();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private long pushCount;

    private FirebaseDatabase() {
        clear();
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.join(new ArrayList<String>(), path));
    }

    /** Empties the tree and drops every listener (for tests). */
    public static void reset() {
        INSTANCE.clear();
    }

    private void clear() {
        root.clear();
        listeners.clear();
        // The .info/connected flag is set true here and never changes, while Firebase updates it
        // as the connection comes and goes.
        write(Arrays.asList(".info", "connected"), Boolean.TRUE);
    }

    String newKey() {
        return String.format("-K%018d", ++pushCount);
    }

    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        Map<String, Object> parent = root;
        for (String key : path.subList(0, path.size() - 1)) {
            Object child = parent.get(key);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                parent.put(key, child);
            }
            parent = (Map<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            parent.remove(last);
        } else {
            parent.put(last, value);
        }
        for (Listener l : new ArrayList<Listener>(listeners)) {
            // Listeners run inside the write, before setValue returns, rather than on the main
            // thread afterwards as in Firebase.
            l.fire(false);
        }
    }

    void listen(Query query, ValueEventListener listener) {
        Listener l = new Listener(query, listener);
        listeners.add(l);
        l.fire(true);
    }

    void unlisten(ValueEventListener listener) {
        listeners.removeIf(l -> l.listener == listener);
    }

    private static class Listener {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Listener(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        // Calls the listener when its data differs from what it last received.
        void fire(boolean always) {
            DataSnapshot snapshot = query.snapshot();
            Object value = snapshot.getValue();
            if (always || !Objects.equals(value, last)) {
                last = value;
                listener.onDataChange(snapshot);
            }
        }
    }
}

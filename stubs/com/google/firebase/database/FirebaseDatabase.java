// Stand-in for Firebase Realtime Database: one in-memory tree per process, no network; events posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one in-memory tree shared by every reference. Each write rebuilds the path through put and
 * then compares every child listener's children with the ones it last saw. The differences reach
 * the listener as events posted to the main looper, and a single-value listener gets one posted
 * read.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** A listener attached at a path; known holds the children a child listener has been told about. */
    private static final class Registration {
        final List<String> path;
        final Object listener;
        Map<String, Object> known;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Clears the tree and all listeners (for tests). */
    public static void reset() {
        INSTANCE.root = null;
        INSTANCE.registrations.clear();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = Values.childOf(node, key);
        }
        return node;
    }

    /** Stores an already normalized value (null removes) and reports child changes to child listeners. */
    void write(List<String> path, Object value) {
        root = put(root, path, 0, value);
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.known != null) {
                reportChildren(r);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : Values.children(node);
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    void addChildListener(List<String> path, ChildEventListener listener) {
        Registration r = new Registration(path, listener);
        r.known = new LinkedHashMap<>();
        registrations.add(r);
        reportChildren(r);
    }

    void addSingleValueListener(List<String> path, ValueEventListener listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registrations.remove(r)) {
                String key = path.isEmpty() ? null : path.get(path.size() - 1);
                // Only onDataChange is ever called here, unlike Firebase, which calls onCancelled
                // when a read is denied or fails.
                listener.onDataChange(new DataSnapshot(key, read(path)));
            }
        });
    }

    void removeListener(List<String> path, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    /** Posts added/changed/removed events for the direct children that differ from what r was told. */
    private void reportChildren(Registration r) {
        ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> now = Values.children(read(r.path));
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            Object old = r.known.get(e.getKey());
            DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            String previousKey = previous;
            if (old == null) {
                // Children are visited in stored insertion order, so previousKey follows that
                // order, unlike Firebase, which orders children by key.
                post(r, () -> listener.onChildAdded(snapshot, previousKey));
            } else if (!old.equals(e.getValue())) {
                post(r, () -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = e.getKey();
        }
        for (Map.Entry<String, Object> e : r.known.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                post(r, () -> listener.onChildRemoved(snapshot));
            }
        }
        r.known = now;
    }

    /** Runs the event later on the main looper, unless r has been removed by then. */
    private void post(Registration r, Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registrations.contains(r)) {
                event.run();
            }
        });
    }
}

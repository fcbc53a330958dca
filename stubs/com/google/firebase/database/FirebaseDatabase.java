// Stand-in for the Firebase Realtime Database client (a server that can't be had here), written
// from the app's calls.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One in-memory JSON tree for the process, and the listeners on it.
 *
 * Events are never raised from inside a write or an add: each write or add posts a delivery to
 * the main thread. A delivery compares every listener's query result now with what it last
 * reported and raises the difference: first all child events (removed, added, moved, changed),
 * then the value events. Several writes made before a delivery runs thus come as one change. A
 * one-time read gets the data as it is when its callback runs. A listener removed before its
 * event runs is not called.
 */
public class FirebaseDatabase {
    static final int VALUE = 0, SINGLE = 1, CHILD = 2;

    private static FirebaseDatabase instance;

    private Object root; // guarded by this
    private final List<Registration> registrations = new ArrayList<>(); // guarded by this

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** Applies all the writes (path to value) as one change. */
    void write(Map<List<String>, Object> writes) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> e : writes.entrySet()) {
            values.put(e.getKey(), Tree.normalize(e.getValue())); // may throw: then nothing is written
        }
        synchronized (this) {
            for (Map.Entry<List<String>, Object> e : values.entrySet()) {
                root = Tree.set(root, e.getKey(), 0, e.getValue());
            }
        }
        postDelivery();
    }

    void register(Query query, Object listener, int kind) {
        synchronized (this) {
            registrations.add(new Registration(query, listener, kind));
        }
        postDelivery();
    }

    synchronized void unregister(List<String> path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.query.path.equals(path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    /** Ends a single-value registration and returns the data its query sees now; null if removed. */
    private synchronized DataSnapshot takeSingle(Registration r) {
        if (!r.active) return null;
        r.active = false;
        registrations.remove(r);
        return new DataSnapshot(r.query.getRef(), r.query.result(root), r.query);
    }

    private void postDelivery() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
    }

    private void deliver() {
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) r.collect(childEvents, valueEvents);
        }
        // listeners run outside the lock: they may write, add or remove
        for (Runnable e : childEvents) e.run();
        for (Runnable e : valueEvents) e.run();
    }

    /** One listener added with one query. Fields other than active are used under the lock. */
    private final class Registration {
        final Query query;
        final Object listener;
        final int kind;
        volatile boolean active = true;
        boolean started;                                   // VALUE, SINGLE: first event made
        Object lastValue;                                  // VALUE: the result last reported
        List<Map.Entry<String, Object>> lastRows = new ArrayList<>(); // CHILD: rows last reported

        Registration(Query query, Object listener, int kind) {
            this.query = query;
            this.listener = listener;
            this.kind = kind;
        }

        void collect(List<Runnable> childEvents, List<Runnable> valueEvents) {
            if (kind == SINGLE) {
                if (started) return;
                started = true;
                valueEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        // sees every write made before it runs, even by a listener just before it
                        DataSnapshot s = takeSingle(Registration.this);
                        if (s != null) ((ValueEventListener) listener).onDataChange(s);
                    }
                });
                return;
            }
            Object now = query.result(root);
            if (kind == CHILD) {
                List<Map.Entry<String, Object>> rows = query.rows(now);
                diff(lastRows, rows, childEvents);
                lastRows = rows;
                return;
            }
            if (started && Objects.equals(lastValue, now)) return;
            started = true;
            lastValue = now;
            final DataSnapshot snapshot = new DataSnapshot(query.getRef(), now, query);
            valueEvents.add(new Runnable() {
                @Override
                public void run() {
                    if (active) ((ValueEventListener) listener).onDataChange(snapshot);
                }
            });
        }

        private void diff(List<Map.Entry<String, Object>> oldRows, List<Map.Entry<String, Object>> newRows,
                          List<Runnable> out) {
            Map<String, Object> before = new LinkedHashMap<>(), after = new LinkedHashMap<>();
            Map<String, String> prevKey = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : oldRows) before.put(e.getKey(), e.getValue());
            String prev = null;
            for (Map.Entry<String, Object> e : newRows) {
                after.put(e.getKey(), e.getValue());
                prevKey.put(e.getKey(), prev);
                prev = e.getKey();
            }
            List<String> keptBefore = new ArrayList<>(before.keySet()), keptAfter = new ArrayList<>(after.keySet());
            keptBefore.retainAll(after.keySet());
            keptAfter.retainAll(before.keySet());

            for (Map.Entry<String, Object> e : oldRows) {
                if (!after.containsKey(e.getKey())) childEvent(out, 'r', e.getKey(), e.getValue(), null);
            }
            for (String k : after.keySet()) {
                if (!before.containsKey(k)) childEvent(out, 'a', k, after.get(k), prevKey.get(k));
            }
            for (String k : keptAfter) {
                if (!Objects.equals(before.get(k), after.get(k))
                        && !Objects.equals(previous(keptBefore, k), previous(keptAfter, k))) {
                    childEvent(out, 'm', k, after.get(k), prevKey.get(k));
                }
            }
            for (String k : keptAfter) {
                if (!Objects.equals(before.get(k), after.get(k))) childEvent(out, 'c', k, after.get(k), prevKey.get(k));
            }
        }

        private String previous(List<String> keys, String k) {
            int i = keys.indexOf(k);
            return i > 0 ? keys.get(i - 1) : null;
        }

        private void childEvent(List<Runnable> out, final char type, String key, Object value, final String prev) {
            final DataSnapshot snapshot = new DataSnapshot(query.getRef().child(key), value, null);
            final ChildEventListener l = (ChildEventListener) listener;
            out.add(new Runnable() {
                @Override
                public void run() {
                    if (!active) return;
                    switch (type) {
                        case 'r': l.onChildRemoved(snapshot); break;
                        case 'a': l.onChildAdded(snapshot, prev); break;
                        case 'm': l.onChildMoved(snapshot, prev); break;
                        default: l.onChildChanged(snapshot, prev);
                    }
                }
            });
        }
    }
}

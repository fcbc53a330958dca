// Stand-in for the Firebase Realtime Database client (a server that can't be had here), written
// from the app's calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A location plus an order and optional bounds. Immutable; every modifier returns a new Query.
 * Without an order the children come by key.
 */
public class Query {
    static final int BY_KEY = 0, BY_CHILD = 1, BY_VALUE = 2;

    /** A bound: the order value and, optionally, the key from (startAt) or up to (endAt) which ties are kept. */
    static final class Bound {
        final Object value;
        final String key;

        Bound(Object value, String key) {
            this.value = Tree.normalize(value);
            this.key = key;
        }
    }

    final List<String> path;
    private final int orderBy;
    private final List<String> orderChild;
    private final Bound start, end;

    Query(List<String> path, int orderBy, List<String> orderChild, Bound start, Bound end) {
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.orderBy = orderBy;
        this.orderChild = orderChild;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String childPath) {
        return new Query(path, BY_CHILD, Tree.split(childPath), start, end);
    }

    public Query orderByKey() {
        return new Query(path, BY_KEY, null, start, end);
    }

    public Query orderByValue() {
        return new Query(path, BY_VALUE, null, start, end);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, orderChild, new Bound(value, null), new Bound(value, null));
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, orderChild, new Bound(value, null), end);
    }

    public Query startAt(double value, String key) {
        return new Query(path, orderBy, orderChild, new Bound(value, key), end);
    }

    public Query endAt(double value) {
        return new Query(path, orderBy, orderChild, start, new Bound(value, null));
    }

    public Query endAt(boolean value, String key) {
        return new Query(path, orderBy, orderChild, start, new Bound(value, key));
    }

    public DatabaseReference getRef() {
        return this instanceof DatabaseReference ? (DatabaseReference) this : new DatabaseReference(path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, FirebaseDatabase.VALUE);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, FirebaseDatabase.SINGLE);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, FirebaseDatabase.CHILD);
        return listener;
    }

    /** Stops the listener at this location, whatever query it was added with. */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unregister(path, listener);
    }

    // ---- evaluation (no Android involved) ----

    /** The value this query sees in the given tree: the node itself, or only its matching children. */
    Object result(Object root) {
        Object node = Tree.get(root, path);
        if (start == null && end == null) return node;
        Map<String, Object> children = Tree.asNode(node);
        if (children == null) return null;
        Map<String, Object> kept = new TreeMap<>(Tree.KEY_ORDER);
        for (Map.Entry<String, Object> e : children.entrySet()) {
            if ((start == null || toBound(e, start) >= 0) && (end == null || toBound(e, end) <= 0)) {
                kept.put(e.getKey(), e.getValue());
            }
        }
        return kept.isEmpty() ? null : Collections.unmodifiableMap(kept);
    }

    /** The children of value, in this query's order (none for a leaf or absent value). */
    List<Map.Entry<String, Object>> rows(Object value) {
        Map<String, Object> m = Tree.asNode(value);
        List<Map.Entry<String, Object>> out = new ArrayList<>();
        if (m == null) return out;
        out.addAll(m.entrySet());
        Collections.sort(out, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = orderBy == BY_KEY ? 0 : Tree.compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                return c != 0 ? c : Tree.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        return out;
    }

    private Object orderValue(Object child) {
        return orderBy == BY_CHILD ? Tree.get(child, orderChild) : child;
    }

    /** Sign of (entry - bound) in this query's order; a bound without key ties with every key. */
    private int toBound(Map.Entry<String, Object> e, Bound b) {
        if (orderBy == BY_KEY) return Tree.KEY_ORDER.compare(e.getKey(), String.valueOf(b.value));
        int c = Tree.compareValues(orderValue(e.getValue()), b.value);
        return c != 0 || b.key == null ? c : Tree.KEY_ORDER.compare(e.getKey(), b.key);
    }
}

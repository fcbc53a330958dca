// Stand-in for the Firebase Realtime Database client (a server that can't be had here), written
// from the app's calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An immutable view of the data at a location, as a query saw it when the event was made. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;  // a stored value (see Tree); never changes afterwards
    private final Query order;   // the order of getChildren(); null: by key

    DataSnapshot(DatabaseReference ref, Object value, Query order) {
        this.ref = ref;
        this.value = value;
        this.order = order;
    }

    /** The last segment of the location; null for the root. */
    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * String, Boolean, Long (whole numbers), Double, or for a node a new Map of its children;
     * null if absent.
     */
    public Object getValue() {
        return Tree.copyOut(value);
    }

    /** getValue() converted to type: numbers to Integer, Long, Double or Float as asked. */
    public <T> T getValue(Class<T> type) {
        Object v = getValue();
        if (v == null || type.isInstance(v)) return type.cast(v);
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Integer.class && n.longValue() == n.intValue()) return type.cast(n.intValue());
            if (type == Long.class) return type.cast(n.longValue());
            if (type == Double.class) return type.cast(n.doubleValue());
            if (type == Float.class) return type.cast(n.floatValue());
        }
        throw new IllegalStateException("Cannot convert " + v.getClass().getSimpleName() + " " + v
                + " to " + type.getName() + " at /" + String.join("/", ref.path));
    }

    /** The data at the relative path ('/'-separated); exists() is false if there is none. */
    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Tree.get(value, Tree.split(path)), null);
    }

    public boolean hasChildren() {
        return Tree.asNode(value) != null;
    }

    public long getChildrenCount() {
        Map<String, Object> m = Tree.asNode(value);
        return m == null ? 0 : m.size();
    }

    /** The children, in the order of the query that made this snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        Query q = order != null ? order : ref;
        for (Map.Entry<String, Object> e : q.rows(value)) {
            out.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
        }
        return out;
    }
}

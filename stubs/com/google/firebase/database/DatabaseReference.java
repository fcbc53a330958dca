// Stand-in for the Firebase Realtime Database client (a server that can't be had here), written
// from the app's calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location in the tree. Writes apply at once to the in-memory tree; listeners hear of them
 * later, on the main thread.
 */
public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, BY_KEY, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Tree.split(pathString));
        return new DatabaseReference(p);
    }

    /** The last path segment; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** null for the root. */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.subList(0, path.size() - 1));
    }

    /** A new child location whose key sorts after every key pushed before. Nothing is written. */
    public DatabaseReference push() {
        return child(Tree.pushKey());
    }

    /** null removes; a Map makes children. */
    public void setValue(Object value) {
        FirebaseDatabase.getInstance().write(Collections.<List<String>, Object>singletonMap(path, value));
    }

    public void removeValue() {
        setValue(null);
    }

    /** Sets each value at its path relative to this location, as one write. */
    public void updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(child(e.getKey()).path, e.getValue());
        }
        FirebaseDatabase.getInstance().write(writes);
    }
}

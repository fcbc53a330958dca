// Stand-in for the Firebase Realtime Database client (a server that can't be had here), written
// from the app's calls. Pure helpers for the JSON-like tree: no Android, no listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A stored value is a String, Boolean, Long, Double, or an unmodifiable key-sorted Map of
 * non-null values with at least one entry (a node). null means absent. Writes never change a map
 * in place: they build new maps along the path, so any value handed out stays as it was.
 */
final class Tree {
    private Tree() {
    }

    /** Keys that read as 32-bit integers come first, by number; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a), ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static Integer intKey(String k) {
        try {
            int i = Integer.parseInt(k);
            return String.valueOf(i).equals(k) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** '/'-separated path to segments; empty segments are dropped. */
    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Converts a value handed to setValue/updateChildren into its stored form. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // whole numbers read back as Long, whatever type wrote them
            return d == Math.rint(d) && Math.abs(d) <= 9.007199254740992E15 ? (Object) (long) d : d;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = normalize(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return freeze(m);
        }
        throw new IllegalArgumentException("Cannot store a " + v.getClass().getName());
    }

    private static Object freeze(Map<String, Object> m) {
        return m.isEmpty() ? null : Collections.unmodifiableMap(m);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asNode(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    static Object get(Object node, List<String> path) {
        for (String s : path) {
            Map<String, Object> m = asNode(node);
            if (m == null) return null;
            node = m.get(s);
        }
        return node;
    }

    /**
     * Returns a new tree with value (already normalized) at path from index i. Nodes left without
     * children disappear, up the tree.
     */
    static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (asNode(node) != null) m.putAll(asNode(node));
        String k = path.get(i);
        Object child = set(m.get(k), path, i + 1, value);
        if (child == null) m.remove(k);
        else m.put(k, child);
        return freeze(m);
    }

    /**
     * Order of values: absent, false, true, numbers ascending, strings, then nodes (all equal).
     */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** A mutable copy for callers of getValue(): nodes become maps in key order. */
    static Object copyOut(Object v) {
        Map<String, Object> m = asNode(v);
        if (m == null) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), copyOut(e.getValue()));
        return out;
    }

    private static long lastTime, counter;

    /** "-" + time + counter in zero-padded base 36: unique and sorted after earlier keys. */
    static synchronized String pushKey() {
        lastTime = Math.max(lastTime, System.currentTimeMillis());
        return "-" + pad(Long.toString(lastTime, 36), 9) + pad(Long.toString(counter++, 36), 6);
    }

    private static String pad(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < n; i++) b.append('0');
        return b.append(s).toString();
    }
}

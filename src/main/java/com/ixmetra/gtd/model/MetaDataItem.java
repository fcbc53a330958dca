/*
 * Keeps a metadata name with a count, read from a Firebase snapshot or built directly. writeToDB
 * appends an item to a database location under a new push key. Items order by name, with a null
 * name first.
 */
package com.ixmetra.gtd.model;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

public class MetaDataItem implements Comparable {
    public static final String NAME = "name";
    public static final String COUNT = "count";
    public String name;
    public int count;

    public static MetaDataItem createInstance(DataSnapshot ds) {
        MetaDataItem m = new MetaDataItem();
        m.name = ds.child(NAME).getValue(String.class);
        // A missing count reads as 0.
        m.count = ds.child(COUNT).exists() ? (ds.child(COUNT).getValue(Integer.class)) : 0;
        return m;
    }

    public static MetaDataItem createInstance(String name, int cnt) {
        MetaDataItem m = new MetaDataItem();
        m.name = name;
        m.count = cnt;
        return m;
    }

    public static void writeToDB(DatabaseReference dbRef, MetaDataItem m) {
        Map<String, Object> mValues = new HashMap<>();
        mValues.put(NAME, m.name);
        mValues.put(COUNT, m.count);
        Map<String, Object> childUpdates = new HashMap<>();
        // Each call reserves a new key, so writing the same name twice stores two entries.
        childUpdates.put(dbRef.push().getKey(), mValues);
        dbRef.updateChildren(childUpdates);
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // The argument is cast to MetaDataItem, so any other type throws ClassCastException.
        return name == null ? -1 : (((MetaDataItem) o).name == null ? 1 : name.compareTo(((MetaDataItem) o).name));
    }
}

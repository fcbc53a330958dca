// Stand-in for the Firebase Realtime Database client (a server that can't be had here), written
// from the app's calls.
package com.google.firebase.database;

/** Hears a query's whole result: once when added, then after every change to it. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    /** Never called here: the in-memory tree refuses no reads. */
    void onCancelled(DatabaseError error);
}

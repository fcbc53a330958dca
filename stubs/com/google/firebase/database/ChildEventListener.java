// Stand-in for the Firebase Realtime Database client (a server that can't be had here), written
// from the app's calls.
package com.google.firebase.database;

/**
 * Hears the rows of a query's result: each current one as added when the listener is added, then
 * rows entering, changing, moving and leaving. previousChildName is the key before the row in
 * the query's order, null for the first.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    /** Never called here: the in-memory tree refuses no reads. */
    void onCancelled(DatabaseError error);
}

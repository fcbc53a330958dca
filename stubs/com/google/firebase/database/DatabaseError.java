// Stand-in for the Firebase Realtime Database client (a server that can't be had here), written
// from the app's calls.
package com.google.firebase.database;

/**
 * The type the listeners' onCancelled takes. The app reads nothing from it, and the in-memory
 * tree never cancels a listener, so no instance is ever made.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}

// Stand-in for Firebase Authentication (a sign-in service that can't be had here): the signed-in
// user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    /** Null when the sign-in did not tell it (an anonymous user). */
    public String getEmail() {
        return email;
    }
}

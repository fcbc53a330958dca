// Stand-in for Firebase Authentication (a sign-in service that can't be had here): makes a
// credential from a Google sign-in's tokens.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}

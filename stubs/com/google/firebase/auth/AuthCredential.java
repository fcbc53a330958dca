// Stand-in for Firebase Authentication (a sign-in service that can't be had here): a credential
// holding the identity provider's token.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}

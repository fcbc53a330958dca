// Stand-in for Firebase Authentication (a sign-in service that can't be had here): the result
// type of a sign-in task, as the app names it.
package com.google.firebase.auth;

public interface AuthResult {
}

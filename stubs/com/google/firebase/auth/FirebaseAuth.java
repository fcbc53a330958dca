// Stand-in for Firebase Authentication (a sign-in service that can't be had here): one user for
// the process, held in memory. Every sign-in succeeds: an anonymous one makes a fresh uid, one with
// a credential a uid derived from its token (and the e-mail the token carries, if it is a JWT).
// Tasks and listeners answer on the main thread, as the real client does.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private FirebaseUser mUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString(), null));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = String.valueOf(credential.idToken);
        String uid = UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
        return signIn(new FirebaseUser(uid, emailOf(token)));
    }

    public void signOut() {
        mUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        mUser = user;
        notifyListeners();
        return Tasks.forResult(new AuthResult() {
        });
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(mListeners)) {
            tell(listener);
        }
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    /** The "email" claim of a JWT's payload; null for any other token. */
    private static String emailOf(String token) {
        String[] parts = token.split("\\.");
        try {
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            return new JSONObject(payload).optString("email", null);
        } catch (Exception e) {
            return null;
        }
    }
}

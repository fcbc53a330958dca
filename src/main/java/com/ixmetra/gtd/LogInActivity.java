/*
 * Signs in in two stages: onCreate builds and connects a Google API client and opens Google's
 * sign-in screen, onActivityResult takes that screen's answer, and firebaseAuthWithGoogle trades
 * the account's ID token for a Firebase session. The client sits in a static field so it outlives
 * this activity. Success starts MainActivity in a fresh task, and a cancel or any failure goes
 * through authFailed, which shows a toast and closes the screen.
 */
package com.ixmetra.gtd;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

/**
 * Signs in with a Google account: Google's sign-in screen first, then Firebase with the account's
 * credential. On success MainActivity starts again, signed in; on failure or cancel the user is
 * told. MainActivity signs out through theGoogleApiClient.
 */
public class LogInActivity extends AppCompatActivity {

    /**
     * Request code that ties the sign-in screen's answer to the check in onActivityResult; results
     * with other request codes are passed over.
     */
    private static final int RC_SIGN_IN = 9001;

    public static GoogleApiClient theGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Kept connected after this screen closes: MainActivity signs out through it.
        theGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        theGoogleApiClient.connect();

        // Only on a first creation: a recreated activity has savedInstanceState set and does not
        // launch the sign-in screen again, because the answer to the earlier request still comes
        // back here.
        if (savedInstanceState == null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(theGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // No result data (a cancel) gives no result at all.
            GoogleSignInResult result = data == null ? null : Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                firebaseAuthWithGoogle(result.getSignInAccount());
            } else {
                authFailed();
            }
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        // The access-token argument of the credential is null. Because the listener is registered
        // with this activity, the Tasks API drops it if the activity stops before Firebase
        // answers.
        FirebaseAuth.getInstance()
                .signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                            // NEW_TASK with CLEAR_TASK empties the existing back stack, so Back
                            // from the signed-in MainActivity does not return to this screen or to
                            // an older MainActivity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            authFailed();
                        }
                    }
                });
    }

    private void authFailed() {
        Toast.makeText(this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
        finish();
    }
}

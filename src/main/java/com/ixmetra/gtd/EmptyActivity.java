package com.ixmetra.gtd;

import android.app.Activity;
import android.os.Bundle;

import com.ixmetra.gtd.utils.AlarmsLoader;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Shows nothing. Opened by AndroidServiceStartOnBoot after a reboot, which drops every alarm: it
 * schedules the stored reminders again when a user is signed in, and closes.
 */
public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            AlarmsLoader.load(this);
        }
        finish();
    }
}

package com.ixmetra.gtd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.support.v7.app.AlertDialog;

import com.android.providers.calendar.CalendarProvider;
import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start command and the tests share: the app launched as the launcher does, with the
 * stand-ins of stubs/, and the main looper run until the app's own threads have posted their work.
 */
final class AppHost {

    private AppHost() {
    }

    /**
     * No user signed in, and the device's calendar provider in place. Google Play services are
     * missing here, so a Google client left by an earlier Google sign-in never connects and can't
     * sign out: it is dropped.
     */
    static void fresh() {
        FirebaseAuth.getInstance().signOut();
        LogInActivity.theGoogleApiClient = null;
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        settle();
    }

    static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        settle();
        return controller;
    }

    /** Launched, then Skip on the log-in dialog: the main screen of a new anonymous user. */
    static MainActivity signIn() {
        MainActivity activity = launch().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        return activity;
    }

    /** An action due then, with its reminder an hour before, saved and then OK'd in the editor. */
    static Case okScheduledInEditor(MainActivity main, String text, long due) {
        Case c = Case.createInstance(text, due, EnumCaseType.ACTION);
        c.reminder = c.due_date - DateUtils.HOUR_IN_MILLIS;
        c.dir = EnumCaseType.ACTION.getDir();
        c.save();
        settle();
        shadowOf(edit(main, c)).clickMenuItem(R.id.option_ok);
        settle();
        return c;
    }

    /** The editor on the case, as a tap on its row or its reminder opens it. */
    static CaseEditorActivity edit(MainActivity main, Case c) {
        Intent edit = new Intent(main, CaseEditorActivity.class)
                .putExtra(Case.PARAM_KEY, c.key).putExtra(Case.PARAM_DIR, c.dir);
        CaseEditorActivity editor = Robolectric.buildActivity(CaseEditorActivity.class, edit).setup().get();
        settle();
        return editor;
    }

    /** What the query holds now, read once as the app reads it. */
    static DataSnapshot read(Query query) {
        final DataSnapshot[] result = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        settle();
        return result[0];
    }

    /**
     * The lists redraw from threads of their own, searches filter on a worker thread and the
     * calendar import runs as an AsyncTask: run the main looper until they have all answered.
     */
    static void settle() {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

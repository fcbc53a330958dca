package com.ixmetra.gtd;

import android.content.Intent;
import android.os.Looper;

import com.android.providers.calendar.CalendarProvider;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start command and the tests share: the app launched as the launcher does, with the
 * stand-ins of stubs/, and the main looper run until the app's own threads have posted their work.
 */
final class AppHost {

    private AppHost() {
    }

    /** No user signed in, and the device's calendar provider in place. */
    static void fresh() {
        FirebaseAuth.getInstance().signOut();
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

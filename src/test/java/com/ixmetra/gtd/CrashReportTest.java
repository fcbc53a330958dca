/*
 * Installs a recording handler as the default uncaught-exception handler before the app starts, so
 * the handler the app sets up at sign-in passes on to it. The test then raises a crash through the
 * default handler and searches users/EXCEPTION for the report whose msg matches. The finally block
 * puts back the earlier handler, so later tests run under the usual one.
 */
package com.ixmetra.gtd;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J26: an uncaught exception leaves its report under EXCEPTION, beside the user's root users/uid,
 * and goes on to the handler that was there before, which ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionIsReported() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
            AppHost.fresh();
            AppHost.signIn();
            IllegalStateException crash = new IllegalStateException("crash report test");
            // Calling the current default handler directly stands in for an uncaught exception
            // without ending the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            AppHost.settle();
            assertSame(crash, handedOn[0]);

            DataSnapshot report = null;
            for (DataSnapshot ds : AppHost.read(FirebaseDatabase.getInstance().getReference().child("users/EXCEPTION")).getChildren()) {
                if ("crash report test".equals(ds.child("msg").getValue())) {
                    report = ds;
                }
            }
            assertNotNull(report);
            assertTrue(report.child("stack").getValue(String.class).startsWith("java.lang.IllegalStateException: crash report test"));
            assertNotNull(report.child("date").getValue());
            // The stored version is a number, so it reads back as a Long.
            assertEquals(68L, report.child("version").getValue());
            assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), report.child("user").getValue());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}

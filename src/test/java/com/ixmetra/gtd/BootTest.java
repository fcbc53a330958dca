/*
 * Runs a reboot end to end: a signed-in user with a reminder, a BOOT_COMPLETED broadcast, the
 * service that broadcast starts, and the EmptyActivity that the service opens. boot() replays that
 * chain and returns EmptyActivity's intent. The test runs it first with the quick-add switch off
 * and checks that no notification is posted. It then runs it with the switch on and checks that
 * alarms come back only once EmptyActivity is created, and that the posted notification opens the
 * add screen.
 */
package com.ixmetra.gtd;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24 boot, and J22 the quick-add notification it posts. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootPostsQuickAddAndReschedulesReminders() throws Exception {
        AppHost.fresh();
        AppHost.signIn();
        Case c = Case.createInstance("Dentist", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS, EnumCaseType.ACTION);
        c.reminder = c.due_date - DateUtils.HOUR_IN_MILLIS;
        c.save();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // commit() writes synchronously, unlike apply(), so the service sees the new value during
        // the next boot().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("smart_add_switch", false).commit();
        boot();
        assertEquals(0, notifications.size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("smart_add_switch", true).commit();
        Intent empty = boot();
        // No alarm exists yet, so the alarm checked next must be the one that AlarmsLoader
        // schedules inside EmptyActivity.
        assertEquals(0, alarms.getScheduledAlarms().size());
        EmptyActivity emptyActivity = Robolectric.buildActivity(EmptyActivity.class, empty).create().get();
        AppHost.settle();
        assertTrue(emptyActivity.isFinishing());
        // The reminder was set to the due date minus one hour, and the alarm must fire at exactly
        // that time.
        assertEquals(c.reminder, alarms.getNextScheduledAlarm().triggerAtTime);

        // J22: the ongoing "touch to add" notification opens MainActivity on the Inbox
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("gtd", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.touch_to_add), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent records an activity start, which is then built the way the
        // system would start it.
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        AppHost.settle();
        assertNotNull(main.findViewById(R.id.addItemEditText));
    }

    /** BOOT_COMPLETED as the system sends it; returns the activity the started service opens. */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.settle();
        // getNextStartedService consumes the recorded start, so each boot() call sees only its own
        // service and its own activity.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AndroidServiceStartOnBoot.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(AndroidServiceStartOnBoot.class, service).create().handleIntent();
        Intent empty = shadowOf(app).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), empty.getComponent().getClassName());
        return empty;
    }
}

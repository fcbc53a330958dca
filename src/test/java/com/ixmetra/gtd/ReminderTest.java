/*
 * Robolectric tests that drive the case editor through AppHost, then read the shadowed
 * AlarmManager, NotificationManager and started-activity queue. They follow a reminder from its
 * alarm to its notification and back into the editor. Each test starts from AppHost.fresh() and a
 * signed-in MainActivity. After a click or a PendingIntent send, AppHost.settle() runs before the
 * next check. The alarms helper at the end gives the alarm shadow for the activity's context.
 */
package com.ixmetra.gtd;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.ixmetra.gtd.model.Case;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: the reminder alarm set on OK in the editor, and the editor's ways of ending it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void alarmNotifiesAndOpensTheCase() throws Exception {
        AppHost.fresh();
        MainActivity main = AppHost.signIn();
        // The date is one day ahead of now; the returned case's reminder field is the time the
        // next scheduled alarm is expected to carry.
        Case c = AppHost.okScheduledInEditor(main, "Call Anna", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(c.reminder, alarm.triggerAtTime);
        // Sending the alarm's PendingIntent directly triggers the reminder without waiting a day;
        // the toast and notification are read only after settling.
        alarm.operation.send();
        AppHost.settle();

        assertEquals("Call Anna", ShadowToast.getTextOfLatestToast());
        Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification must be posted on the channel whose id is gtdReminder and carry the
        // case text as its body text.
        assertEquals("gtdReminder", n.getChannelId());
        assertEquals("Call Anna", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.contentIntent.send();
        // Sending the notification's content intent queues an activity start on the application;
        // that intent then builds the editor, which must show the same case.
        Intent open = shadowOf(main.getApplication()).getNextStartedActivity();
        CaseEditorActivity opened = Robolectric.buildActivity(CaseEditorActivity.class, open).setup().get();
        AppHost.settle();
        assertEquals("Call Anna", ((EditText) opened.findViewById(R.id.editText)).getText().toString());

        // Signed out, the editor has no case to show: it closes in onCreate, where a finish skips
        // the rest of its start.
        FirebaseAuth.getInstance().signOut();
        // Only create() runs, since the editor is expected to finish there; destroy() then ends
        // the half-started activity.
        ActivityController<CaseEditorActivity> none = Robolectric.buildActivity(CaseEditorActivity.class, open).create();
        assertTrue(none.get().isFinishing());
        none.destroy();
    }

    @Test
    public void casesWithTheSameTextKeepTheirOwnReminders() throws Exception {
        AppHost.fresh();
        MainActivity main = AppHost.signIn();
        Case first = AppHost.okScheduledInEditor(main, "Call Anna", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        // Same text a day later, so the two alarms differ only by their time and by the case they
        // belong to.
        Case second = AppHost.okScheduledInEditor(main, "Call Anna", System.currentTimeMillis() + 2 * DateUtils.DAY_IN_MILLIS);

        // Every scheduled alarm is fired, not just the next, so both reminders post a
        // notification.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(main).getScheduledAlarms()) {
            alarm.operation.send();
        }
        AppHost.settle();
        Set<String> opened = new HashSet<>();
        for (Notification n : shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            n.contentIntent.send();
            // Each notification's content intent is expected to carry a different case key; if
            // both opened one case, the set would hold a single key and the equality below would
            // fail.
            opened.add(shadowOf(main.getApplication()).getNextStartedActivity().getStringExtra(Case.PARAM_KEY));
        }
        assertEquals(new HashSet<>(Arrays.asList(first.key, second.key)), opened);
    }

    @Test
    public void deletingTheDateOrTrashingTheCaseCancelsItsReminder() {
        AppHost.fresh();
        MainActivity main = AppHost.signIn();
        Case dated = AppHost.okScheduledInEditor(main, "Call Anna", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        // Pressing the delete-date button alone is expected to drop the alarm; no OK is pressed
        // here.
        AppHost.edit(main, dated).findViewById(R.id.btnDelDate).performClick();
        AppHost.settle();
        assertEquals(0, alarms(main).getScheduledAlarms().size());

        // The first case's alarm is already gone, so the zero count below speaks only for this
        // second case.
        Case trashed = AppHost.okScheduledInEditor(main, "Call Ben", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        CaseEditorActivity e = AppHost.edit(main, trashed);
        e.findViewById(R.id.toggleButtonTrash).performClick();
        AppHost.settle();
        // Unlike the date deletion, the trash toggle is followed by OK before the alarm count is
        // checked.
        shadowOf(e).clickMenuItem(R.id.option_ok);
        AppHost.settle();
        assertEquals(0, alarms(main).getScheduledAlarms().size());
    }

    /**
     * Gives the Robolectric shadow of the AlarmManager, through which the tests read what was
     * scheduled.
     */
    private static ShadowAlarmManager alarms(MainActivity main) {
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
    }
}

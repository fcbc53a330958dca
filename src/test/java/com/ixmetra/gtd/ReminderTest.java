package com.ixmetra.gtd;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.EditText;

import com.ixmetra.gtd.model.Case;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J23: the reminder alarm set on OK in the editor. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void alarmNotifiesAndOpensTheCase() throws Exception {
        AppHost.fresh();
        MainActivity main = AppHost.signIn();
        Case c = AppHost.okScheduledInEditor(main, "Call Anna", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(c.reminder, alarm.triggerAtTime);
        alarm.operation.send();
        AppHost.settle();

        assertEquals("Call Anna", ShadowToast.getTextOfLatestToast());
        Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("gtdReminder", n.getChannelId());
        assertEquals("Call Anna", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.contentIntent.send();
        Intent open = shadowOf(main.getApplication()).getNextStartedActivity();
        CaseEditorActivity opened = Robolectric.buildActivity(CaseEditorActivity.class, open).setup().get();
        AppHost.settle();
        assertEquals("Call Anna", ((EditText) opened.findViewById(R.id.editText)).getText().toString());
    }
}

/*
 * Robolectric test of the settings screen opened from MainActivity's menu. It clicks the
 * preference rows by position and checks what each one changes: the saved calendar preference, the
 * Notifier vibration flag and the posted notification count. One calendar is inserted through the
 * content resolver first, so the calendar chooser has an entry.
 */
package com.ixmetra.gtd;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.ListView;

import com.ixmetra.gtd.utils.Notifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void choosesCalendarAndSwitches() {
        AppHost.fresh();
        MainActivity main = AppHost.signIn();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Family");
        // The returned uri ends in the new row's id, which is what the chosen calendar must be
        // saved as.
        Uri uri = main.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.settle();
        ListView prefs = settings.findViewById(android.R.id.list);

        // Position 0 is the calendar row; clicking it opens a list dialog of calendar display
        // names.
        prefs.performItemClick(null, 0, 0);
        AppHost.settle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Family", choice.getListView().getAdapter().getItem(0).toString());
        choice.getListView().performItemClick(null, 0, 0);
        AppHost.settle();
        // The preference holds the id as a string, e.g. a uri ending in /1 gives "1"; the default
        // -1 comes back only if nothing was saved.
        assertEquals(uri.getLastPathSegment(),
                PreferenceManager.getDefaultSharedPreferences(settings).getString("calendars_list", "-1"));

        // Position 1 toggles vibration: the first click turns Notifier.bVibrateOn off, so it
        // starts on, and the second turns it back on.
        prefs.performItemClick(null, 1, 1);
        assertFalse(Notifier.bVibrateOn);
        prefs.performItemClick(null, 1, 1);
        assertTrue(Notifier.bVibrateOn);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE));
        // Position 2 is clicked twice, leaving one notification posted; a third click leaves none,
        // so the notification follows this row's state.
        prefs.performItemClick(null, 2, 2);
        prefs.performItemClick(null, 2, 2);
        AppHost.settle();
        assertEquals(1, notifications.size());
        prefs.performItemClick(null, 2, 2);
        AppHost.settle();
        assertEquals(0, notifications.size());
    }
}

/*
 * Checks the calendar link against a provider seeded with two calendars: the chosen one holds a
 * past event and a future event, and the other holds one event that must not be imported. The
 * first test grants permission up front, imports at sign-in, and relaunches to show the import is
 * not repeated. It then follows a scheduled action's event through save, rename and delete. The
 * second test denies permission, sees nothing imported, then answers the app's permission request
 * with grants and expects the same import.
 */
package com.ixmetra.gtd;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.utils.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J25: the calendar import, and the events of scheduled actions. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    @Test
    public void importsOnceAndFollowsScheduledActions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        chooseCalendarWithEvents();
        AppHost.signIn();
        AppHost.settle();
        // The past event arrives as a completed case and the future one as an action; the Work
        // calendar's event appears in neither list.
        assertEquals("[Old lunch (done)]", cases(EnumCaseType.COMPLETED).toString());
        assertEquals("[Future talk]", cases(EnumCaseType.ACTION).toString());

        // A second launch on the same data leaves both lists as they were, so launching again does
        // not import the events twice.
        MainActivity main = AppHost.launch().get();
        AppHost.settle();
        assertEquals("[Old lunch (done)]", cases(EnumCaseType.COMPLETED).toString());
        assertEquals("[Future talk]", cases(EnumCaseType.ACTION).toString());

        Case dentist = AppHost.okScheduledInEditor(main, "Dentist", now + 2 * DateUtils.DAY_IN_MILLIS);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The query sorts titles, so the new Dentist event sits among the three seeded ones. The
        // single alarm is Dentist's reminder, one hour before its due time.
        assertEquals("[Dentist, Future talk, Old lunch, Other]", events().toString());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // renamed and OK'd: its event is replaced, not doubled
        CaseEditorActivity e = AppHost.edit(main, dentist);
        ((EditText) e.findViewById(R.id.editText)).setText("Dentist Bob");
        shadowOf(e).clickMenuItem(R.id.option_ok);
        AppHost.settle();
        assertEquals("[Dentist Bob, Future talk, Old lunch, Other]", events().toString());
        // Still one alarm after the rename, so the reminder replaced the old alarm instead of
        // adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_calendar, 0);
        AppHost.settle();
        RecyclerView list = main.findViewById(R.id.actionsItemsView);
        // Only the rows currently laid out are searched, and the delete button is pressed on the
        // row whose text matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Dentist Bob".contentEquals(((TextView) row.findViewById(R.id.textCase)).getText())) {
                row.findViewById(R.id.btnDel).performClick();
            }
        }
        AppHost.settle();
        assertEquals("[Future talk, Old lunch, Other]", events().toString());
        // Deleting the row removes both its calendar event and its alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void importsWhenGrantedAtThePrompt() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        chooseCalendarWithEvents();
        MainActivity main = AppHost.signIn();
        assertEquals("[]", cases(EnumCaseType.ACTION).toString());

        // The denied permissions made MainActivity ask for them. Granting them on the application
        // first makes later permission checks pass, and the result is then delivered with both
        // entries granted.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppHost.settle();
        assertEquals("[Old lunch (done)]", cases(EnumCaseType.COMPLETED).toString());
        assertEquals("[Future talk]", cases(EnumCaseType.ACTION).toString());
    }

    /** A chosen calendar with an event yesterday and one tomorrow; another calendar's event is left alone. */
    private void chooseCalendarWithEvents() {
        AppHost.fresh();
        long chosen = calendar("Personal");
        // The preference holds the calendar id as a string, the same form the settings list
        // stores.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("calendars_list", String.valueOf(chosen)).commit();
        event(chosen, "Old lunch", now - DateUtils.DAY_IN_MILLIS);
        event(chosen, "Future talk", now + DateUtils.DAY_IN_MILLIS);
        event(calendar("Work"), "Other", now + DateUtils.DAY_IN_MILLIS);
    }

    private long calendar(String name) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        // The provider returns the new row's URI, and the last path segment of that URI is the
        // calendar id.
        return Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v).getLastPathSegment());
    }

    private void event(long calendarId, String title, long start) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        // Each event lasts one hour from its start.
        v.put(CalendarContract.Events.DTEND, start + DateUtils.HOUR_IN_MILLIS);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
    }

    private List<String> events() {
        List<String> titles = new ArrayList<>();
        // try-with-resources closes the cursor. Sorting by title keeps the expected lists
        // independent of insertion order.
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE}, null, null, CalendarContract.Events.TITLE)) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }

    private static List<String> cases(EnumCaseType type) {
        List<String> texts = new ArrayList<>();
        // Reads the type's whole directory once, unfiltered, as a snapshot, and each text is
        // marked when the case is done.
        for (DataSnapshot ds : AppHost.read(DbManager.getDirWithoutFilter(type.getDir())).getChildren()) {
            Case c = Case.createInstance(ds);
            texts.add(c.text + (c.done ? " (done)" : ""));
        }
        return texts;
    }
}

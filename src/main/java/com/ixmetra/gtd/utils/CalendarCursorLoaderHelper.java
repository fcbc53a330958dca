/*
 * Links one device calendar, chosen by id, with the task store. As a LoaderManager callback it
 * loads that calendar's events into a cursor, newest start first. Once loading finishes, if
 * permission and the import flag are both set, a background task turns each event into a Case and
 * saves it. The same cached cursor is used to find an event by title and start minute for
 * deletion, while addEvent inserts a one-hour event for a Case. setbPermGranted(true) must be
 * called before the loader is created, or onCreateLoader returns null and nothing is read.
 */
package com.ixmetra.gtd.utils;

import android.Manifest;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.Log;

import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;

import java.util.HashMap;
import java.util.Map;

public class CalendarCursorLoaderHelper implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "CCLoaderH";

    private final Context ctx;
    private final int mCalendarId;
    /**
     * The flag is static even though an instance setter writes it, so all helpers share it, and
     * every new helper resets it to false.
     */
    private static boolean bImportCalendarEvents;
    /**
     * The cursor belongs to the loader: it is set in onLoadFinished and cleared on reset, so
     * lookups and imports see nothing before the first load.
     */
    private Cursor mCalendarCursor;
    private boolean bPermGranted;

    public static final int
            LOADER_EVENTS = 101;

    public CalendarCursorLoaderHelper(Context c, int cId) {
        this.ctx = c;
        this.mCalendarId = cId;
        bImportCalendarEvents = false;
    }

    public void setbImportCalendarEvents(boolean val) {
        this.bImportCalendarEvents = val;
    }

    public void setbPermGranted(boolean b) {
        this.bPermGranted = b;
    }

    /**
     * Does nothing when the helper was built with calendar id -1. The event lasts one hour from
     * the case's due_date in the device's current timezone: a case due at 09:00 gets 09:00–10:00.
     * Without WRITE_CALENDAR only a toast is shown.
     */
    public void addEvent(Case theCase) {
        if (this.mCalendarId != -1) {
            long start = theCase.due_date;
            long end = start + android.text.format.DateUtils.HOUR_IN_MILLIS;

            ContentValues cv = new ContentValues(5);
            cv.put(CalendarContract.Events.CALENDAR_ID, this.mCalendarId);
            cv.put(CalendarContract.Events.TITLE, theCase.text);
            cv.put(CalendarContract.Events.DESCRIPTION, theCase.desc);
            cv.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
            cv.put(CalendarContract.Events.DTSTART, start);
            cv.put(CalendarContract.Events.DTEND, end);

            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cv);
            } else {
                Notifier.notifyToast(ctx, "I have no permission to add an event to calendar");
            }
        }
    }

    public void deleteCalendarEvent(String eventName, long due_date) {
        // The id comes from the cached cursor; with no cursor or no matching row it is -1 and
        // nothing is deleted.
        int eventId = findEventId(eventName, due_date);
        if (eventId != -1) {
            String selection = CalendarContract.Events._ID + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(eventId)};

            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                ctx.getContentResolver().delete(
                        CalendarContract.Events.CONTENT_URI,
                        selection,
                        selectionArgs
                );
            } else {
                Notifier.notifyToast(ctx, "I have no permission to delete an event to calendar");
            }
        }
    }

    /**
     * Scans the cursor from its first row and returns the _ID of the first row whose title equals
     * eventName exactly and whose start matches eventDate to the minute. Returns -1 for a null,
     * empty or unmatched cursor. The scan moves the cursor position that readCalendarEvents also
     * uses.
     */
    private int findEventId(String eventName, long eventDate) {
        if ((this.mCalendarCursor != null) && this.mCalendarCursor.moveToFirst()) {
            do {
                final int i = this.mCalendarCursor.getInt(this.mCalendarCursor.getColumnIndex(CalendarContract.Events._ID));
                final String eventTitle = this.mCalendarCursor.getString(this.mCalendarCursor.getColumnIndex(CalendarContract.Events.TITLE));
                final long dStart = this.mCalendarCursor.getLong(this.mCalendarCursor.getColumnIndex(CalendarContract.Events.DTSTART));
                if ((eventTitle != null) && (eventTitle.compareTo(eventName) == 0) && TextDateUtils.equalsToMinutes(eventDate, dStart))
                    return i;

            } while (this.mCalendarCursor.moveToNext());
        }

        return -1;
    }

    /**
     * Builds one Case per event. Events that start before now become COMPLETED and done, later
     * ones become ACTION, and each case gets its type's directory. The map is keyed by title, so
     * among events with the same title only the last row read survives; because rows come in
     * DTSTART descending order, that is the earliest event. Without permission or a cursor the map
     * is empty.
     */
    public Map<String, Case> readCalendarEvents() {
        Map<String, Case> retMap = new HashMap<>();

        if (bPermGranted && this.mCalendarCursor != null && this.mCalendarCursor.moveToFirst()) {
            do {
                final String eventTitle = this.mCalendarCursor.getString(this.mCalendarCursor.getColumnIndex(CalendarContract.Events.TITLE));
                final long dStart = this.mCalendarCursor.getLong(this.mCalendarCursor.getColumnIndex(CalendarContract.Events.DTSTART));

                EnumCaseType t = TextDateUtils.isBeforeTodayNow(dStart) ? EnumCaseType.COMPLETED : EnumCaseType.ACTION;
                Case c = Case.createInstance(eventTitle, dStart, t);
                c.dir = c.caseType.getDir();
                c.done = c.caseType == EnumCaseType.COMPLETED;
                retMap.put(c.text, c);

            } while (this.mCalendarCursor.moveToNext());
        }

        return retMap;
    }

    /**
     * Runs the import on a background thread and ignores its boolean argument. Whether a case
     * already exists is decided entirely by saveIfNotExists.
     */
    static class CalendarImporter extends AsyncTask<Boolean, Integer, Boolean> {

        CalendarCursorLoaderHelper cclh;

        CalendarImporter(CalendarCursorLoaderHelper clh) {
            this.cclh = clh;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            Map<String, Case> events = this.cclh.readCalendarEvents();
            for (String k : events.keySet()) {
                Case c = events.get(k);
                Log.d(TAG, "imp:" + c.toString());
                c.saveIfNotExists();
            }

            return true;
        }
    }

    /**
     * Called after every load finish, so each reload of the cursor can start another import of the
     * same events.
     */
    public void importEventsAsync() {
        if (!bPermGranted)
            return;

        if (bImportCalendarEvents && (mCalendarCursor != null)) {
            Log.d(TAG, "import eventów z kalendarza");
            new CalendarImporter(this).execute(true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Of these columns, _id, title and dtstart are the ones read back by findEventId and
        // readCalendarEvents.
        String[] projection = new String[]{"_id", "title", "dtstart", "dtend", "eventLocation"};
        String selection = CalendarContract.Events.CALENDAR_ID + " = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(this.mCalendarId)};

        return this.bPermGranted ? new CursorLoader(this.ctx,
                CalendarContract.Events.CONTENT_URI, projection,
                selection, selectionArgs, CalendarContract.Events.DTSTART + " DESC") : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.mCalendarCursor = data;
        this.importEventsAsync();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        this.mCalendarCursor = null;
    }
}

/*
 * Hosts a PreferenceFragment that loads the preference XML and fills the calendar choice from the
 * device's calendar provider. Two switches take effect at once: the vibration switch sets
 * Notifier.bVibrateOn, and the quick-add switch starts an AsyncNotificationTool with the new
 * value.
 */
package com.ixmetra.gtd;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;

import com.ixmetra.gtd.utils.AsyncNotificationTool;
import com.ixmetra.gtd.utils.Notifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The preferences read through PreferenceManager.getDefaultSharedPreferences: the calendar
 * ("calendars_list", a calendar id as a string), vibration and the quick-add notification.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first creation: after a recreation the fragment manager restores the fragment
        // itself, and replacing it again would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);

            // The choice is among the device's calendars, stored by id.
            List<String> names = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            Cursor c = getActivity().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                    null, null, null);
            // A null cursor leaves both lists empty, so the preference then offers no calendars.
            if (c != null) {
                while (c.moveToNext()) {
                    // ids and names are appended together, so display name i pairs with value i.
                    // The id is stored as text, so calendar 3 is saved as "3".
                    ids.add(String.valueOf(c.getLong(0)));
                    names.add(c.getString(1));
                }
                c.close();
            }
            ListPreference calendars = (ListPreference) findPreference("calendars_list");
            calendars.setEntries(names.toArray(new String[0]));
            calendars.setEntryValues(ids.toArray(new String[0]));

            findPreference("enable_vibration_switch").setOnPreferenceChangeListener(this);
            findPreference("smart_add_switch").setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Both listened preferences are switches, so the new value is a Boolean. Any key other
            // than the vibration switch is treated as the quick-add switch. Returning true lets
            // the preference store the value.
            boolean bOn = (Boolean) newValue;
            if ("enable_vibration_switch".equals(preference.getKey())) {
                Notifier.bVibrateOn = bOn;
            } else {
                new AsyncNotificationTool(getActivity()).execute(bOn);
            }
            return true;
        }
    }
}

/*
 * Schedules a wake-up alarm for each upcoming action that has a reminder set. load reads the
 * unfiltered action directory once and keeps items whose due_date is no earlier than one second
 * before now. For each item with a positive reminder, it registers a broadcast to
 * NotificationAlarmBroadcastReceiver that carries the case text, directory and key.
 */
package com.ixmetra.gtd.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixmetra.gtd.model.Case;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class AlarmsLoader {
    public static void load(final Context ctx) {
        // Ordering by due_date and starting one second before now skips actions that are already
        // overdue, even if they have a reminder.
        Query dbSched = DbManager.getDirAction(false)
                .orderByChild("due_date")
                .startAt(System.currentTimeMillis() - 1000, "due_date");
        dbSched.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                    Intent intent;
                    PendingIntent alarmIntent;
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        Case c = Case.createInstance(ds);
                        // Items with a reminder of zero or below get no alarm.
                        if (c.reminder > 0) {
                            intent = new Intent(ctx, NotificationAlarmBroadcastReceiver.class);
                            intent.putExtra("gtd_k", c.text);
                            intent.putExtra("dir_k", c.getDir());
                            intent.putExtra("key_k", c.key);
                            // The request code is the key's hash, so each case has its own
                            // PendingIntent, and FLAG_UPDATE_CURRENT gives it the current extras.
                            alarmIntent = PendingIntent.getBroadcast(ctx, c.key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // RTC_WAKEUP reads c.reminder as wall-clock epoch milliseconds, and
                            // the device is woken when it fires.
                            alarmMgr.set(AlarmManager.RTC_WAKEUP, c.reminder, alarmIntent);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}

package com.ixmetra.gtd;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: one map of values shared by the screens for the life of the process, and the
 * notification channels that NotificationTool ("gtd") and NotificationAlarmBroadcastReceiver
 * ("gtdReminder") post to.
 */
public class GtdApp extends Application {

    private final Map<String, Object> mGlobals = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("gtd",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel("gtdReminder",
                    getString(R.string.set_reminder), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public void putGlobal(String key, Object value) {
        mGlobals.put(key, value);
    }

    public Object getGlobal(String key) {
        return mGlobals.get(key);
    }
}

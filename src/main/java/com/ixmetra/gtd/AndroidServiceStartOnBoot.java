/*
 * IntentService that, on its worker thread, posts a notification when the smart_add_switch
 * preference is on (on when unset) and then launches EmptyActivity. onBind returns null, so the
 * service can only be started, not bound.
 */
package com.ixmetra.gtd;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.ixmetra.gtd.utils.NotificationTool;

public class AndroidServiceStartOnBoot extends IntentService {

    public AndroidServiceStartOnBoot() {
        super("notifierService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        boolean bSmartAdd = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("smart_add_switch",true);
        if(bSmartAdd){
            NotificationTool notificationTool = new NotificationTool(this);
            notificationTool.addNotification();
        }
        Intent appIntent = new Intent(this,EmptyActivity.class);
        // A service has no task of its own, so startActivity from this context needs
        // FLAG_ACTIVITY_NEW_TASK.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(appIntent);
    }

}

/*
 * Posts and cancels one ongoing notification, always under id 1. Tapping it opens MainActivity on
 * the inbox screen, with MainActivity's parent stack behind it. Constructing the tool stores the
 * notification manager in a static field, which both addNotification and dismissNotification then
 * use.
 */
package com.ixmetra.gtd.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.ixmetra.gtd.MainActivity;
import com.ixmetra.gtd.R;

public class NotificationTool {

    private final Context ctx;
    private static NotificationManager mNotificationManager;
    private final static int mNotificationId = 1;

    public NotificationTool(Context ctx) {
        mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.ctx = ctx;
    }

    public void dismissNotification() {
        mNotificationManager.cancel(mNotificationId);
    }

    public void addNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx, "gtd")
                        .setSmallIcon(R.drawable.ic_done_all_black_24dp)
                        .setContentTitle(ctx.getString(R.string.app_name))
                        .setContentText(ctx.getString(R.string.touch_to_add))
                        .setOngoing(true)

        ;
        Intent resultIntent = new Intent(ctx, MainActivity.class);
        resultIntent.putExtra("SCREEN_TYPE", EnumScreenType.INBOX.toString());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time this runs.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        // Posting again under the same id replaces the shown notification rather than adding a
        // second one.
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }


}

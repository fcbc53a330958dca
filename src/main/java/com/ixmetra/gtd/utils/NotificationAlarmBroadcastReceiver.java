package com.ixmetra.gtd.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.ixmetra.gtd.CaseEditorActivity;
import com.ixmetra.gtd.MainActivity;
import com.ixmetra.gtd.R;

public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // "gtd_k" and "key_k" must be present. The text is shown, and the key's hash is used as the
        // notification id.
        String text = intent.getStringExtra("gtd_k");
        String key = intent.getStringExtra("key_k");
        String dir = intent.getStringExtra("dir_k");


        Intent resultIntent = new Intent(context, CaseEditorActivity.class);
        resultIntent.putExtra("case_key", key).putExtra("case_dir", dir);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
// Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);


        // The request code and notification id both come from key.hashCode(): one notification a
        // case, and FLAG_UPDATE_CURRENT keeps its newest dir.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(key.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);


        String CHANNEL_ID = "gtdReminder";// The id of the channel.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setAutoCancel(true)

                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_done_all_black_24dp)
                .setContentTitle("GTD")
                .setContentText(text)
                .setContentIntent(resultPendingIntent).setDefaults(Notification.DEFAULT_ALL)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)

                .setContentInfo("Info");

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(key.hashCode(), mBuilder.build());

        // The same text is also shown as a long toast.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runs NotificationTool off the main thread: execute(true) adds the notification and
 * execute(false) dismisses it. Only the first argument is read, and the result is always null.
 */
package com.ixmetra.gtd.utils;

import android.content.Context;
import android.os.AsyncTask;

public class AsyncNotificationTool extends AsyncTask<Boolean, Integer, Integer> {

    private final NotificationTool mNotificationTool;

    public AsyncNotificationTool(Context ctx) {
        mNotificationTool = new NotificationTool(ctx);
    }

    @Override
    protected Integer doInBackground(Boolean... params) {
        if (params[0])
            mNotificationTool.addNotification();
        else
            mNotificationTool.dismissNotification();

        return null;
    }
}

/*
 * Static helpers that show a message as a long Snackbar or as a centered long toast, or vibrate
 * the device.
 */
package com.ixmetra.gtd.utils;

import android.content.Context;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class Notifier {

    public static boolean bVibrateOn = true;

    public static void notifyUser(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void notifyToast(Context ctx, String message) {
        Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void vibrate(Context ctx, long milis) {
        Vibrator vb = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // bVibrateOn is a global switch read on each call; when it is false the service is still
        // looked up, but nothing vibrates.
        if (bVibrateOn)
            vb.vibrate(milis);
    }

}

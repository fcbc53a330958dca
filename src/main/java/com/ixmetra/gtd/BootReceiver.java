/*
 * Acts only on the boot-completed broadcast, starting AndroidServiceStartOnBoot; a broadcast with
 * any other action reaching this receiver is ignored.
 */
package com.ixmetra.gtd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts AndroidServiceStartOnBoot when the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, AndroidServiceStartOnBoot.class));
        }
    }
}

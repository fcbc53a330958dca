/*
 * Bare Service with no work of its own; onBind returns null, so clients cannot bind.
 */
package com.ixmetra.gtd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class GTDService extends Service {
    public GTDService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

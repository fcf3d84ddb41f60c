/*
 * Broadcast receiver that only writes one debug log line for each broadcast it gets and takes no
 * other action.
 */
package com.selletix.oposcalesoft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class opoNotification extends BroadcastReceiver {
    private static final String TAG = "opoNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
    }
}

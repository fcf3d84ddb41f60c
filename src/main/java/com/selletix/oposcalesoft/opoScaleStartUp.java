/*
 * Receiver that disables the keyguard for this lock and then opens opoMainActivity.
 * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
 */
package com.selletix.oposcalesoft;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class opoScaleStartUp extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE); KeyguardManager.KeyguardLock kl = km.newKeyguardLock("opoScaleStartUp"); kl.disableKeyguard();

        final Intent launchIntent = new Intent();
        launchIntent.setClassName(context, opoMainActivity.class.getName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);

    }



}

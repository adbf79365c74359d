/*
 * Opens the right screen when the device finishes booting, if the stored session allows
 * auto-start. Checks the boot action first, because a receiver may be delivered other intents.
 */
package com.sytarex.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytarex.pos.data.SessionPrefs;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SessionPrefs prefs = new SessionPrefs(context);
            if (prefs.isAutoStart()) {
                // A non-empty stored token counts as logged in and opens the main screen;
                // otherwise the login screen opens.
                boolean isLoggedIn = !prefs.getToken().isEmpty();
                Intent launchIntent;
                if (isLoggedIn) {
                    launchIntent = new Intent(context, MainActivity.class);
                } else {
                    launchIntent = new Intent(context, LoginActivity.class);
                }
                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntent);
            }
        }
    }
}

/*
 * Receives system broadcasts and starts the app's notification work. Boot completion schedules the
 * alarm through NotificationEventReceiver, and a connectivity change starts
 * NotificationIntentService at once under a wake lock. Actions are matched case-insensitively, and
 * any other action is ignored.
 */
package com.ellarix.hoda.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class NotificationServiceStarterReceiver extends WakefulBroadcastReceiver {
    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String ACTION_WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
    public NotificationServiceStarterReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("NotifyTag", "onReceive: " + action);

        // On boot, set up the alarm
        if (ACTION_BOOT_COMPLETED.compareToIgnoreCase(action) == 0)
            NotificationEventReceiver.setupAlarm(context);


        // Start the notification service on connectivity changes
        if (ACTION_CONNECTIVITY_CHANGE.compareToIgnoreCase(action) == 0)
        {
            // Building the intent through this factory also sets the service's static context,
            // which the service needs before it can check the network.
            Intent startIntent = NotificationIntentService.createIntentStartNotificationService(context);
            // startWakefulService keeps the device awake until the service calls
            // completeWakefulIntent when it finishes handling the intent.
            if (startIntent != null)
                startWakefulService(context, startIntent);
        }
    }
}

/*
 * Schedules a repeating wake-up alarm and builds the notification's delete intent, both as
 * broadcasts back to this receiver. Each broadcast is then turned into the matching
 * NotificationIntentService intent and started under a wake lock. setupAlarm must run once for
 * checks to begin; getDeleteIntent is handed to whoever builds the notification.
 */
package com.ellarix.hoda.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ellarix.hoda.data.AppConstants;

/**
 * Receives the repeating check alarm and the notification's dismissal, and hands each to
 * NotificationIntentService while holding a wake lock.
 */
public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    private static final String ACTION_START_NOTIFICATION_SERVICE = "com.ellarix.hoda.notification.action.START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "com.ellarix.hoda.notification.action.DELETE_NOTIFICATION";

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires at once and then repeats every NOTIFICATION_CHECK_TIME ms, waking
        // the device; a later call passes an equal PendingIntent, so it replaces this alarm
        // instead of adding one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AppConstants.NOTIFICATION_CHECK_TIME, getPendingIntent(context, ACTION_START_NOTIFICATION_SERVICE));
    }

    public static PendingIntent getDeleteIntent(Context context) {
        return getPendingIntent(context, ACTION_DELETE_NOTIFICATION);
    }

    /**
     * Both actions use request code 0 and stay separate PendingIntents only because their actions
     * differ; FLAG_UPDATE_CURRENT reuses the one already made for an action.
     */
    private static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent serviceIntent = null;
        // An unknown or missing action leaves serviceIntent null, and nothing is started.
        if (ACTION_START_NOTIFICATION_SERVICE.equals(action))
            serviceIntent = NotificationIntentService.createIntentStartNotificationService(context);
        else if (ACTION_DELETE_NOTIFICATION.equals(action))
            serviceIntent = NotificationIntentService.createIntentDeleteNotification(context);
        // startWakefulService holds a wake lock until the service marks the intent complete.
        if (serviceIntent != null)
            startWakefulService(context, serviceIntent);
    }
}

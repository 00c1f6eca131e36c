/*
 * Tests the notification path, which starts from NotificationEventReceiver.setupAlarm scheduling
 * an alarm. Delivering that alarm's intent, a boot or connectivity broadcast, or the
 * notification's delete intent makes a receiver start NotificationIntentService, which the test
 * then runs directly. The assertions look at the shown notification and at the LAST_ID and
 * URL_LIST preferences in the file that MainActivityTest.prefs opens. One test supplies its own
 * server reply through Host.serve.
 */
package com.ellarix.hoda;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ellarix.hoda.helper.SettingsHelper;
import com.ellarix.hoda.notification.NotificationEventReceiver;
import com.ellarix.hoda.notification.NotificationIntentService;
import com.ellarix.hoda.notification.NotificationServiceStarterReceiver;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final Host host = new Host();

    /**
     * Delivers a broadcast's intent to the receiver, then runs the service that it started.
     */
    private void deliver(android.content.BroadcastReceiver receiver, Intent intent) {
        receiver.onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
    }

    /**
     * Reads the intent saved in the PendingIntent of the next alarm that the shadow AlarmManager
     * has scheduled.
     */
    private Intent alarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void alarmChecksTheServerShowsTheNotificationThenStoresTheAdAndKeepsLastId() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationEventReceiver.setupAlarm(app);
        Intent alarm = alarm();
        deliver(new NotificationEventReceiver(), alarm);
        // The first check shows one notification and stores id 1. The notification's custom view
        // carries the message, and its content intent opens MainActivity.
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        TextView message = shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.tvMessage);
        assertEquals("آیه‌های تازه برای تمرین آماده است.", message.getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, MainActivityTest.prefs().getInt(SettingsHelper.LAST_ID, 0));

        // The second check stores an ad URL, ending with a pipe, in URL_LIST and moves LAST_ID to
        // 2.
        deliver(new NotificationEventReceiver(), alarm);
        assertEquals("http://apps.vendor.example/ad.aspx|", MainActivityTest.prefs().getString(SettingsHelper.URL_LIST, ""));
        assertEquals(2, MainActivityTest.prefs().getInt(SettingsHelper.LAST_ID, 0));

        // The third check leaves LAST_ID at 2 and adds no notification.
        deliver(new NotificationEventReceiver(), alarm);
        assertEquals(2, MainActivityTest.prefs().getInt(SettingsHelper.LAST_ID, 0));
        assertEquals(1, shadowOf(notifications).size());

        // The notification's delete intent must also start NotificationIntentService, which
        // deliver asserts.
        deliver(new NotificationEventReceiver(), shadowOf(shown.deleteIntent).getSavedIntent());
    }

    @Test
    public void aReplyWhoseIdIsNotANumberIsIgnored() throws Exception {
        // The reply's first field, new, is not a number.
        HttpServer server = Host.serve(exchange -> {
            byte[] reply = "new|آیه‌های تازه|".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        NotificationEventReceiver.setupAlarm(app);
        deliver(new NotificationEventReceiver(), alarm());
        // The server can stop right after deliver, because the service work has already finished.
        // With the bad id nothing is shown and LAST_ID keeps its default 0.
        server.stop(0);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(0, MainActivityTest.prefs().getInt(SettingsHelper.LAST_ID, 0));
    }

    @Test
    public void bootSetsTheAlarmAndConnectivityChecksTheServer() {
        // Boot schedules the alarm. A connectivity change then starts the service, which stores id
        // 1.
        new NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarm());
        deliver(new NotificationServiceStarterReceiver(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(1, MainActivityTest.prefs().getInt(SettingsHelper.LAST_ID, 0));
    }
}

/*
 * Robolectric tests of the intro screen. It shows the version, starts its sound, schedules the
 * notification alarm and uploads usage. After about five seconds, or at once on a tap or back, it
 * finishes and starts MainActivity. Time moves with Host.pass, and the Host rule's server records
 * each usage upload.
 */
package com.ellarix.hoda;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.ellarix.hoda.data.AppConstants;
import com.ellarix.hoda.helper.SettingsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void introShowsTheVersionPlaysSetsTheAlarmUploadsUsageAndOpensTheReaderAfterFiveSeconds() throws Exception {
        // Stored before the activity starts, so the upload carries 42.
        MainActivityTest.prefs().edit().putInt(SettingsHelper.WORD_COUNT, 42).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals("ویرایش ۱.۰", ((TextView) intro.findViewById(R.id.tvVersion)).getText().toString());
        assertTrue(IntroActivity.mediaPlayer.isPlaying());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) intro.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm repeats at the interval NotificationEventReceiver.setupAlarm passes.
        assertEquals(AppConstants.NOTIFICATION_CHECK_TIME, alarm.getIntervalMs());

        Host.pass(3000);
        assertFalse(intro.isFinishing());
        assertEquals(1, Host.server.usage.size());
        // The server records the query without the leading '?' that Tools.UploadUsage adds; the
        // device code is the Host's Android ID in upper case.
        assertEquals("AppID=3076&IMEI=3F2A9C71B04E8D56&WordCount=42", Host.server.usage.get(0));
        // The screen is still open at 3 s and must close within the next 4 s.
        for (int i = 0; i < 40 && !intro.isFinishing(); i++)
            Host.pass(100);
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anIntroRestoredAfterItsProcessDiedStillOpensTheReaderAfterFiveSeconds() throws Exception {
        // Clearing the static timer and passing a saved state mimics a screen restored after its
        // process died; it must start its own wait and still finish within 6 s.
        IntroActivity.timer = null;
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup(new Bundle()).get();
        for (int i = 0; i < 60 && !intro.isFinishing(); i++)
            Host.pass(100);
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOrBackOpensTheReaderAtOnce() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The tap skips the wait, and back does the same below.
        intro.findViewById(R.id.ivHode).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Landscape full-screen splash that fades in a logo, shows the app version in Persian digits,
 * schedules notification alarms and plays a start sound, then moves on to MainActivity. A Timer
 * polls every 100 ms on its own thread. Once AppConstants.INTRO_TIME ms have passed since
 * startTime, it cancels itself and posts Step_Final to the UI thread. A tap on the logo or the
 * back key calls Step_Final at once. The timer, task and media player are static, so they outlive
 * a recreated instance; Step_Final releases the player and timer and starts MainActivity.
 */
package com.ellarix.hoda;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellarix.hoda.data.AppConstants;
import com.ellarix.hoda.helper.Tools;
import com.ellarix.hoda.notification.NotificationEventReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends AppCompatActivity {
    static Timer timer;
    static TimerTask_S timerTaskS;
    static MediaPlayer mediaPlayer = null;
    /**
     * Per-instance start of the countdown, where -1 means not started. A recreated instance begins
     * at -1 again, so its countdown restarts from zero.
     */
    long startTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_intro);
        ImageView ivHode = (ImageView) findViewById(R.id.ivHode);
        if (ivHode != null) {
            // Alpha rises from 0.2 to fully opaque.
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(ivHode, "alpha", 0.2f,  1.0f);
            fadeIn.setDuration(2500);
            fadeIn.start();
            ivHode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Step_Final();
                }
            });
        }

        // Fallback shown if the package manager can't find this app's own package.
        String version = "??.?";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version = "ویرایش <i>" + Tools.PersianNumbers(version) + "</i>";
        TextView tvVersionInfo = (TextView) findViewById(R.id.tvVersion);
        if (tvVersionInfo != null) {
            tvVersionInfo.setText(Html.fromHtml(version));
        }

        // Runs on every creation, including recreation from saved state.
        NotificationEventReceiver.setupAlarm(getApplicationContext());
        // Sound, usage upload and the timer start only on a fresh launch. After recreation from
        // saved state the timer starts again only if the static one is gone, as after process
        // death.
        if (savedInstanceState == null) {
            // The static player survives recreation, so a second start is skipped while one
            // exists.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.start);
                mediaPlayer.start();
            }
            Tools.UploadUsage(this);
            Step_Splash();
        } else if (timer == null)
            Step_Splash();
    }

    @Override
    public void onBackPressed() {
        Step_Final();

        super.onBackPressed();
    }

    private void Step_Splash() {
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
            timerTaskS = new TimerTask_S();
            timer = new Timer();
            timer.schedule(timerTaskS, 100, 100);//call timer task each .1s
        }
    }

    private void Step_Final() {
        // A tick posted before a tap or back finds this activity finishing and does nothing.
        if (isFinishing()) return;
        // Locked on the class, as is the timer thread's own cancel, so the static timer is
        // cancelled and nulled by whichever side gets there first.
        synchronized (IntroActivity.class) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    class TimerTask_S extends TimerTask {
        @Override
        public void run() {
            if (System.currentTimeMillis() - startTime >= AppConstants.INTRO_TIME) {//wait 5 second after start timer
                synchronized (IntroActivity.class) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                }
                // Step_Final touches views and starts an activity, so it is posted to the UI
                // thread rather than called from the timer thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Step_Final();
                    }
                });
            }
        }
    }
}

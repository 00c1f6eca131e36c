/*
 * Shows an information screen in landscape full screen, with HTML text read from an asset, a share
 * action and two images that open web pages. When started with a true AutoClose extra, it closes
 * itself: a Timer runs TimerTask_S every 100 ms, which updates the countdown label on the UI
 * thread and finishes the screen once AppConstants.SPLASH_TIME has passed. startTime holds the
 * countdown start, with -1 meaning no countdown, and touching the scrolling text moves it forward
 * to restart the count. The timer field is shared by the timer thread and the UI thread, and both
 * clear it under the activity's lock.
 */
package com.ellarix.hoda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ellarix.hoda.data.AppConstants;
import com.ellarix.hoda.helper.Ambiance;
import com.ellarix.hoda.helper.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    private ScrollView sv;
    /**
     * -1 until an auto-close countdown starts; after that, the time the countdown last started or
     * restarted.
     */
    private long startTime = -1;
    private Timer timer;
    private TimerTask_S timerTaskS;
    private TextView tvCounter;

    // Touching the info text restarts the auto-close countdown
    private View.OnTouchListener onInfoTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only an active countdown is restarted. Returning false lets the scroll view still
            // handle the touch.
            if (startTime > 0)
                startTime = System.currentTimeMillis();
            return false;
        }
    };

    public Timer getTimer() {
        return timer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
        if (null != tvInfo) {
            // An empty result, from an empty file or a read error, hides the label.
            String info = readFromAssets(this, "info.txt");

            if (!info.isEmpty())
                tvInfo.setText(Html.fromHtml(info));
            else
                tvInfo.setVisibility(View.INVISIBLE);
        }

        tvCounter = (TextView) findViewById(R.id.tvCounter);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            boolean autoClose = bundle.getBoolean("AutoClose");
            if (autoClose)
            {
                Log.d("HodaDebug", "Auto Close");

                // The countdown starts only on a fresh creation, not when the activity is
                // recreated from saved state.
                if (savedInstanceState == null)
                {
                    if (startTime == -1) {
                        startTime = System.currentTimeMillis();

                        timerTaskS = new TimerTask_S();
                        timer = new Timer();
                        // The first tick comes after 100 ms, then one every 100 ms.
                        timer.schedule(timerTaskS, 100, 100);
                    }
                }
            }
            else
                tvCounter.setVisibility(View.INVISIBLE);
        }
        else
        {
            Log.d("HodaDebug", "Manual Close");
            tvCounter.setVisibility(View.INVISIBLE);
        }

        ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
        if (null != ivClose)
            ivClose.setOnClickListener(onClose);

        ImageView ivValraVia = (ImageView) findViewById(R.id.ivValraVia);
        if (null != ivValraVia)
            ivValraVia.setOnClickListener(onMaryam);

        ImageView ivEllaRix = (ImageView) findViewById(R.id.ivEllaRix);
        if (null != ivEllaRix)
            ivEllaRix.setOnClickListener(onNarcis);

        sv = (ScrollView) findViewById(R.id.svInfo);
        if (null != sv)
            sv.setOnTouchListener(onInfoTouchListener);

        TextView tvRecommend = (TextView) findViewById(R.id.tvRecommend);
        if (null != tvRecommend)
        {
            tvRecommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareIt();
                }
            });
        }
    }

    private void shareIt() {
        Ambiance.React(this, Ambiance.KEY_NORMAL);

        // Plain-text share through the system chooser, with the subject and body taken from string
        // resources.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MSG_SHARE_SUBJECT));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.MSG_SHARE));
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.MSG_SHARE_VIA)));
    }

    @Override
    public void onBackPressed()
    {
        // Cancels any countdown before the default back handling.
        Step_Final();
        super.onBackPressed();
    }

    private String readFromAssets(Context context, String filename) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader;

        try {
            // Lines are joined with no separator, so line breaks in the file are dropped and any
            // layout comes from the HTML markup. On an IOException the method returns an empty
            // string.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), "UNICODE"));

            String mLine = reader.readLine();
            while (mLine != null) {
                sb.append(mLine);
                mLine = reader.readLine();
            }

            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return sb.toString();
    }

    View.OnClickListener onClose = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SplashActivity.this, Ambiance.KEY_NORMAL);

            Step_Final();
        }
    };

    View.OnClickListener onMaryam = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SplashActivity.this, Ambiance.KEY_NORMAL);

            // Opens a web page in a browser and closes this screen.
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
            launchBrowser.setData(Uri.parse("http://studio-one.example"));
            startActivity(launchBrowser);

            finish();
        }
    };

    View.OnClickListener onNarcis = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SplashActivity.this, Ambiance.KEY_NORMAL);

            Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
            launchBrowser.setData(Uri.parse("http://studio-two.example"));
            startActivity(launchBrowser);

            finish();
        }
    };

    /**
     * Synchronized on the activity, the same lock the timer task takes. Whichever thread arrives
     * first cancels and clears the timer, and the other finds it null.
     */
    private synchronized void Step_Final()
    {
        if (null != timer)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        finish();
    }

    class TimerTask_S extends TimerTask {

        @Override
        public void run() {

            // Elapsed milliseconds since startTime, that is, since the countdown began or was last
            // restarted by a touch.
            final long remained = System.currentTimeMillis() - startTime;

            // Close once the splash time has passed.
            if (remained >= AppConstants.SPLASH_TIME)
            {
                // The timer is stopped here on the timer thread. Closing the screen is left to the
                // UI thread.
                synchronized (SplashActivity.this) {
                    if (null != timer)
                    {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Step_Final();
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Whole seconds shown, counted from 5000 ms. After 1200 ms, for example,
                        // (3800 / 1000) + 1 = 4.
                        final long seconds = ((5000 - remained) / 1000) + 1;
                        String strMsg = Tools.PersianNumbers(String.valueOf(seconds)) + " " + getString(R.string.MSG_AUTO_CLOSE);
                        tvCounter.setText(strMsg);
                    }
                });
            }
        }
    }
}

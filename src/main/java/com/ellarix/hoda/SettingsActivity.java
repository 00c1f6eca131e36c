/*
 * Shows a landscape, full-screen settings screen where the user previews word text and adjusts
 * text size, playback speed, color theme, translation visibility and the big-word preview. Values
 * come from the shared SettingsHelper instance loaded in onCreate. Most controls change either
 * that object or the activity's textSize field, then call ReorganizeScr to repaint the preview
 * from both. Text size can be changed by the zoom buttons, the zoom bar or a pinch anywhere on the
 * screen, and all three keep textSize and the zoom bar in step. Nothing is written to storage
 * until Return, reached through the back key or the return label.
 */
package com.ellarix.hoda;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravia.MsfLoader.Loader;
import com.ellarix.hoda.data.Word;
import com.ellarix.hoda.helper.Ambiance;
import com.ellarix.hoda.helper.SettingsHelper;
import com.ellarix.hoda.widget.VerticalSeekBar;

public class SettingsActivity extends AppCompatActivity {

    private TextView tvTrans, tvWord, tvWordR, tvBigWord, tvBigWordR;
    SettingsHelper settings;
    /**
     * Working text size, in the units passed to TextView.setTextSize. It can run ahead of the
     * stored setting, because the zoom bar changes only this field; Return copies it back.
     */
    int textSize;

    private RelativeLayout rlBigWord;

    private RelativeLayout rlWord;
    private VerticalSeekBar sbSpeed;
    private VerticalSeekBar sbZoom;
    private Typeface tf, tfx;
    private ScaleGestureDetector mScaleDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        // Load fills the shared instance before any value below is read from it.
        settings = SettingsHelper.getInstance();
        settings.Load(this);

        textSize = settings.getTextSize();

        tf = Loader.createTypeface(this, "fonts/nq.msf");
        tfx = Loader.createTypeface(this, "fonts/nqx.msf");

        tvBigWord = (TextView) findViewById(R.id.tvBigWord);
        if (null != tvBigWord)
            tvBigWord.setTypeface(tfx);

        tvBigWordR = (TextView) findViewById(R.id.tvBigWordR);
        if (null != tvBigWordR)
            tvBigWordR.setTypeface(tf);

        tvWord = (TextView) findViewById(R.id.tvWord);
        if (null != tvWord)
            tvWord.setTypeface(tfx);

        tvWordR = (TextView) findViewById(R.id.tvWordR);
        if (null != tvWordR)
            tvWordR.setTypeface(tf);

        tvTrans = (TextView) findViewById(R.id.tvTranslate);
        if (null != tvTrans) {
            tvTrans.setTextSize(SettingsHelper.TRANS_TEXT_SIZE);
            tvTrans.setOnClickListener(onShowTrans);
        }

        rlBigWord = (RelativeLayout) findViewById(R.id.rlBigWord);
        rlWord = (RelativeLayout) findViewById(R.id.rlWord);

        sbSpeed = (VerticalSeekBar) findViewById(R.id.sbSpeed);
        if (null != sbSpeed) {
            // Speed runs from 0 to 10, and onSpeedI and onSpeedD clamp to the same range.
            sbSpeed.setMax(10);
            sbSpeed.setProgress(settings.getSpeed());

            sbSpeed.setOnSeekBarChangeListener(onSeekBarChangeListener);
        }

        sbZoom = (VerticalSeekBar) findViewById(R.id.sbZoom);
        if (null != sbZoom) {
            // The bar starts at 0, so its progress is offset by MIN_TEXT_SIZE. With a stored size
            // of MIN_TEXT_SIZE + 6, for example, the thumb sits at 6.
            sbZoom.setMax(SettingsHelper.MAX_TEXT_SIZE - SettingsHelper.MIN_TEXT_SIZE);
            sbZoom.setProgress(settings.getTextSize() - SettingsHelper.MIN_TEXT_SIZE);

            sbZoom.setOnSeekBarChangeListener(onSeekBarChangeListener);
        }

        // Fed from dispatchTouchEvent, so a pinch anywhere on the screen changes the text size.
        mScaleDetector = new ScaleGestureDetector(this, gestureListenerZoom);

        findViewById(R.id.ivZoomIn).setOnClickListener(onZoomIn);
        findViewById(R.id.ivZoomOut).setOnClickListener(onZoomOut);

        findViewById(R.id.ivSpeedI).setOnClickListener(onSpeedI);
        findViewById(R.id.ivSpeedD).setOnClickListener(onSpeedD);

        findViewById(R.id.tvBlack).setOnClickListener(onBlack);
        findViewById(R.id.tvWhite).setOnClickListener(onWhite);

        tvBigWord.setOnClickListener(onBigWord);

        // Set invert color text color:
        boolean ic = settings.isInvertColors();

        // Each theme label is drawn in its own theme's text color. The flag is set to read the
        // black theme's color, then the white theme's, and the saved value ic is then put back so
        // the user's choice is unchanged.
        settings.setInvertColors(true);
        ((TextView) findViewById(R.id.tvBlack)).setTextColor(settings.getTextColor(Word.TYPE_TEXT));

        settings.setInvertColors(false);
        ((TextView) findViewById(R.id.tvWhite)).setTextColor(settings.getTextColor(Word.TYPE_TEXT));

        settings.setInvertColors(ic);

        // Paints the preview once with the loaded values.
        ReorganizeScr();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views get the event first. The result from super is dropped, and the detector's answer
        // is returned instead.
        super.dispatchTouchEvent(ev);
        return mScaleDetector.onTouchEvent(ev);
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves through Return, so leaving this way also saves.
        Return();
    }

    View.OnClickListener onReturn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            Return();
        }
    };

    View.OnClickListener onAbout = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            // Settings are not saved before the splash screen opens on top of this one.
            startActivity(new Intent(SettingsActivity.this, SplashActivity.class));
        }
    };

    View.OnClickListener onBigWord = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            settings.setShowBigWord(!settings.isShowBigWord());

            ReorganizeScr();
        }
    };

    View.OnClickListener onZoomIn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            // Steps by 2 and stops at MAX_TEXT_SIZE. The setting is written at once and the bar
            // moved to match, which also fires onSeekBarChangeListener when the position changes.
            textSize = (textSize + 2) < SettingsHelper.MAX_TEXT_SIZE ? (textSize + 2) : SettingsHelper.MAX_TEXT_SIZE;
            settings.setTextSize(textSize);
            sbZoom.setProgress(textSize - SettingsHelper.MIN_TEXT_SIZE);
            ReorganizeScr();
        }
    };

    View.OnClickListener onZoomOut = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            // Steps down by 2 and stops at MIN_TEXT_SIZE, keeping the bar and the stored setting
            // in step as zoom-in does.
            textSize = (textSize - 2) > SettingsHelper.MIN_TEXT_SIZE ? textSize - 2 : SettingsHelper.MIN_TEXT_SIZE;
            settings.setTextSize(textSize);
            sbZoom.setProgress(textSize - SettingsHelper.MIN_TEXT_SIZE);
            ReorganizeScr();
        }
    };

    View.OnClickListener onSpeedD = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            // Only the bar changes here. Its listener repaints, and the value reaches settings
            // only when Return reads the bar.
            int speed = sbSpeed.getProgress();
            if (speed - 1 > 0)
                speed -= 1;
            else
                speed = 0;
            sbSpeed.setProgress(speed);
        }
    };

    View.OnClickListener onSpeedI = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            int speed = sbSpeed.getProgress();
            // Clamped to 10, the maximum given to the bar in onCreate.
            if (speed + 1 < 10)
                speed += 1;
            else
                speed = 10;
            sbSpeed.setProgress(speed);
        }
    };

    View.OnClickListener onBlack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            // Inverted colors give the black theme.
            settings.setInvertColors(true);
            ReorganizeScr();
        }
    };

    View.OnClickListener onWhite = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            settings.setInvertColors(false);
            ReorganizeScr();
        }
    };

    View.OnClickListener onShowTrans = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_NORMAL);

            boolean show = !settings.isShowTranslation();
            settings.setShowTranslation(show);
            ReorganizeScr();
        }
    };

    /**
     * Repaints the preview from the current settings and textSize. Each value is set outright, so
     * repeated calls give the same screen.
     */
    void ReorganizeScr()
    {
        LinearLayout llCenterView = (LinearLayout) findViewById(R.id.llCenterView);
        if (null != llCenterView) {
            llCenterView.setBackgroundResource(settings.isInvertColors() ? R.drawable.back_black : R.drawable.back_white);
        }

        tvWord.setTextSize(textSize);
        tvWord.setTextColor(settings.getTextColor(Word.TYPE_TEXT));

        tvWordR.setTextSize(textSize);
        tvWordR.setTextColor(settings.getErabColor());

        // A hidden translation is shown in the fade color rather than removed, so the user can tap
        // it to turn it back on.
        if (settings.isShowTranslation())
            tvTrans.setTextColor(settings.getTransColor());
        else
            tvTrans.setTextColor(settings.getFadeTextColor());
        tvTrans.setBackgroundColor(settings.getBackgroundColor());

        tvBigWord.setTextSize(settings.getBigWordSize());
        tvBigWordR.setTextSize(settings.getBigWordSize());

        // The big-word preview is dropped once the normal word gets within 10 of its size. With a
        // big-word size of 60, sizes from 50 up hide it.
        boolean hideTV = (textSize >= settings.getBigWordSize() - 10);
        rlBigWord.setVisibility(hideTV ? View.GONE : View.VISIBLE);

        // When turned off, the big word is shown faded, not hidden, so it stays tappable.
        if (!settings.isShowBigWord()) {
            tvBigWord.setTextColor(settings.getFadeTextColor());
            tvBigWordR.setTextColor(settings.getFadeTextColor());
        }
        else {
            tvBigWord.setTextColor(settings.getTextColor(Word.TYPE_TEXT));
            tvBigWordR.setTextColor(settings.getErabColor());
        }

        // These listeners are set again on every repaint.
        findViewById(R.id.tvReturn).setOnClickListener(onReturn);
        findViewById(R.id.tvAbout).setOnClickListener(onAbout);
    }

    /**
     * Speed is taken from the bar and text size from textSize, since neither bar writes them to
     * settings. Save then persists everything before the activity closes.
     */
    private void Return()
    {
        settings.setSpeed(sbSpeed.getProgress());
        settings.setTextSize(textSize);

        settings.Save(this);

        finish();
    }

    /**
     * Shared by the zoom and speed bars. Whichever bar moves, textSize is recomputed from the zoom
     * bar; progress 6, for example, gives MIN_TEXT_SIZE + 6. Speed is read from its own bar later,
     * in Return.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Ambiance.React(SettingsActivity.this, Ambiance.KEY_SHORT);

            textSize = sbZoom.getProgress() + SettingsHelper.MIN_TEXT_SIZE;
            ReorganizeScr();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    ScaleGestureDetector.OnScaleGestureListener gestureListenerZoom = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The base is the stored size, which the pinch does not change until onScaleEnd.
            float size = settings.getTextSize();
            float factor = detector.getScaleFactor();
            textSize = (int) (size * factor);

            if (textSize > SettingsHelper.MAX_TEXT_SIZE)
                textSize = SettingsHelper.MAX_TEXT_SIZE;
            if (textSize < SettingsHelper.MIN_TEXT_SIZE)
                textSize = SettingsHelper.MIN_TEXT_SIZE;

            ReorganizeScr();

            Log.d("HodaDebug", "size:" + size + "  TExt Size:" + textSize + " factor:" + factor);
            // Returning false keeps the detector measuring against the span at the gesture start,
            // so factor is the total scale so far. A stored size of 40 with factor 1.25 gives 50,
            // which is then clamped to the size limits above.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Accepting the start of the gesture lets onScale and onScaleEnd be called for it.
            return true;
        }

        // Only the final pinch size is stored in settings; the zoom bar is moved to it, so a later
        // bar change starts from the pinched size.
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            settings.setTextSize(textSize);
            sbZoom.setProgress(textSize - SettingsHelper.MIN_TEXT_SIZE);
        }
    };
}

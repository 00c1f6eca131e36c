/*
 * Tests SettingsActivity, opened from the reader's settings button. Its controls change zoom,
 * speed, colours and which panels show; after back the values are in the preferences, and a reader
 * built afterwards applies them. A second test pinches with two fingers to size the text and
 * checks that the size survives a later speed change.
 */
package com.ellarix.hoda;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ellarix.hoda.helper.SettingsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    @Rule
    public final Host host = new Host();

    /**
     * The background must be a ColorDrawable, or the cast fails.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void settingsAreSavedOnReturnAndTheReaderAppliesThem() throws Exception {
        MainActivityTest.page(1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pass(1000);
        main.findViewById(R.id.ibSettings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // One zoom-in step gives the zoom bar progress 14, which is saved as text size 32.
        settings.findViewById(R.id.ivZoomIn).performClick();
        assertEquals(14, ((SeekBar) settings.findViewById(R.id.sbZoom)).getProgress());
        // Two increases and one decrease leave speed one step up, which is saved as 5.
        settings.findViewById(R.id.ivSpeedI).performClick();
        settings.findViewById(R.id.ivSpeedI).performClick();
        settings.findViewById(R.id.ivSpeedD).performClick();
        // The white colour choice sets the white background and saves INVERT_COLORS as false.
        settings.findViewById(R.id.tvWhite).performClick();
        assertEquals(R.drawable.back_white, shadowOf(((LinearLayout) settings.findViewById(R.id.llCenterView)).getBackground()).getCreatedFromResId());
        // Tapping big word and translation turns both off, and about opens SplashActivity.
        settings.findViewById(R.id.tvBigWord).performClick();
        settings.findViewById(R.id.tvTranslate).performClick();
        settings.findViewById(R.id.tvAbout).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // By the time back has finished the activity, all five settings checked below are in the
        // preferences.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        assertEquals(32, MainActivityTest.prefs().getInt(SettingsHelper.TEXT_SIZE, 0));
        assertEquals(5, MainActivityTest.prefs().getInt(SettingsHelper.SPEED, 0));
        assertFalse(MainActivityTest.prefs().getBoolean(SettingsHelper.INVERT_COLORS, true));
        assertFalse(MainActivityTest.prefs().getBoolean(SettingsHelper.SHOW_BIG_WORD, true));
        assertFalse(MainActivityTest.prefs().getBoolean(SettingsHelper.SHOW_TRANSLATION, true));

        // A new reader applies the saved settings: a white main background, the top-bar line in
        // 0xffffeff3, and big word and translation hidden.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pass(1000);
        assertEquals(0xffffffff, background(main.findViewById(R.id.llMainScreen)));
        assertEquals(0xffffeff3, background(main.findViewById(R.id.rlTopLine)));
        assertEquals(View.GONE, main.findViewById(R.id.rlBigWord).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.svTrans).getVisibility());
        // Child 2 is a word of the line, and its text size in pixels equals the saved 32.
        TextView word = (TextView) ((LinearLayout) main.findViewById(R.id.llLine)).getChildAt(2);
        assertEquals(32, word.getTextSize(), 0.01);
    }

    /**
     * Two fingers, span apart across the screen's middle.
     */
    private static void pinch(SettingsActivity settings, int action, float span) {
        // Pointer 0 keeps id 0 and pointer 1 gets id 1.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Both fingers sit at y 400 and at 700 plus or minus half the span in x, so their distance
        // is exactly the given span.
        at[0].x = 700 - span / 2;
        at[1].x = 700 + span / 2;
        at[0].y = at[1].y = 400;
        long now = SystemClock.uptimeMillis();
        // Two pointers with no meta or button state and precision 1; device, edge flags, source
        // and flags are all 0.
        settings.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aPinchedSizeOutlastsALaterSpeedChange() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The second finger goes down with pointer index 1 in the action bits. The span then
        // widens 200, 250, 375, a factor of 1.875, and the finger lifts.
        pinch(settings, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200);
        pinch(settings, MotionEvent.ACTION_MOVE, 250);
        pinch(settings, MotionEvent.ACTION_MOVE, 375);
        pinch(settings, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 375);
        // A speed change after the pinch must not undo it, so the saved text size is still the
        // pinched 45.
        settings.findViewById(R.id.ivSpeedI).performClick();
        settings.onBackPressed();
        assertEquals(45, MainActivityTest.prefs().getInt(SettingsHelper.TEXT_SIZE, 0));
    }
}

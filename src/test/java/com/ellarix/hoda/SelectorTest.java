/*
 * Tests the selectors opened from the reader: SelectorActivity_PA, a keypad for a page or ayeh
 * number, and SelectorActivity_S, which lists soorehs and hezbs. open starts the reader on a page,
 * taps the view that opens a selector, pauses the reader and returns the intent it started; the
 * test builds the selector from that intent. After the selector's goto, back resumes the reader
 * and reads one of its texts, so each test checks that the reader shows the chosen place. The
 * lists tests also read the PAGE and WORD_IDX preferences that goto writes.
 */
package com.ellarix.hoda;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellarix.hoda.data.QInfo;
import com.ellarix.hoda.helper.SettingsHelper;
import com.ellarix.hoda.helper.Tools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectorTest {

    @Rule
    public final Host host = new Host();

    /**
     * Set by open and used again by back, so back must come after an open.
     */
    private ActivityController<MainActivity> reader;

    /**
     * Starts the reader on page and taps the view that opens a selector, as the app does; the
     * reader stays paused while the selector is open.
     */
    private Intent open(int page, int view) throws Exception {
        MainActivityTest.page(page).commit();
        reader = Robolectric.buildActivity(MainActivity.class).setup();
        Host.pass(1200);
        reader.get().findViewById(view).performClick();
        // Pausing after the tap stands in for the reader going behind the selector. The resume in
        // back is the step after which the reader shows the new place.
        reader.pause();
        return shadowOf(reader.get()).getNextStartedActivity();
    }

    /**
     * Can be called more than once. Each call resumes the reader again and waits before reading
     * the text.
     */
    private String back(int id) throws Exception {
        reader.resume();
        Host.pass(1200);
        return ((TextView) reader.get().findViewById(id)).getText().toString();
    }

    /**
     * Clicks the buttons in the order given.
     */
    private static void press(SelectorActivity_PA keypad, int... ids) {
        for (int id : ids)
            keypad.findViewById(id).performClick();
    }

    @Test
    public void keypadTakesAPageUpToItsMaximumAndTheReaderShowsIt() throws Exception {
        SelectorActivity_PA keypad = Robolectric.buildActivity(SelectorActivity_PA.class, open(1, R.id.llPage)).setup().get();
        TextView number = keypad.findViewById(R.id.tvNumber);
        // The hint gives the allowed range, 1 to 604, in Persian digits.
        assertEquals("۱ الی ۶۰۴", number.getHint().toString());
        // Typing 605, which is past the maximum, leaves the field empty.
        press(keypad, R.id.btnNum6, R.id.btnNum0, R.id.btnNum5);
        assertEquals("", number.getText().toString());
        // Clear empties 60, and then 603 is typed. Goto finishes the keypad and the reader shows
        // page 603.
        press(keypad, R.id.btnNum6, R.id.btnNum0, R.id.btnClear, R.id.btnNum6, R.id.btnNum0, R.id.btnNum3);
        assertEquals("۶۰۳", number.getText().toString());
        press(keypad, R.id.btnGoto);
        assertTrue(keypad.isFinishing());
        assertEquals("۶۰۳", back(R.id.tvNumber));
    }

    @Test
    public void keypadTakesAnAyehOfTheSoorehAndTheReaderShowsIt() throws Exception {
        // The keypad is opened on page 2, which is in sooreh 2, so the ayeh range is 1 to 286.
        // Ayeh 12 is shown on page 3.
        SelectorActivity_PA keypad = Robolectric.buildActivity(SelectorActivity_PA.class, open(2, R.id.llAyeh)).setup().get();
        assertEquals("۱ الی ۲۸۶", ((TextView) keypad.findViewById(R.id.tvNumber)).getHint().toString());
        press(keypad, R.id.btnNum1, R.id.btnNum2, R.id.btnGoto);
        assertEquals("۱۲", back(R.id.tvAyehNumber));
        assertEquals("۳", back(R.id.tvNumber));
    }

    /**
     * Built from the intent that the sooreh view opens on page 1, and Host.pass(500) runs before
     * the lists are used.
     */
    private SelectorActivity_S lists() throws Exception {
        SelectorActivity_S lists = Robolectric.buildActivity(SelectorActivity_S.class, open(1, R.id.llSooreh)).setup().get();
        Host.pass(500);
        return lists;
    }

    @Test
    public void soorehListMarksInstalledAudioKeepsTheHezbListInStepAndGoesToTheSooreh() throws Exception {
        SelectorActivity_S lists = lists();
        LinearLayout soorehs = lists.findViewById(R.id.llSooreh);
        LinearLayout hezbs = lists.findViewById(R.id.llJoz);
        // There are 114 soorehs and 120 hezbs, and each list has two more children. Entries are
        // indexed by number, so child 112 is sooreh 112.
        assertEquals(116, soorehs.getChildCount());
        assertEquals(122, hezbs.getChildCount());
        // The first child of a sooreh row marks installed audio. It is shown for sooreh 1 and
        // hidden for sooreh 2.
        assertEquals(View.VISIBLE, ((LinearLayout) soorehs.getChildAt(1)).getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, ((LinearLayout) soorehs.getChildAt(2)).getChildAt(0).getVisibility());

        // Choosing sooreh 112 shows its number and name, and colours the hezb it starts in red.
        soorehs.getChildAt(112).performClick();
        Host.pass(300);
        assertEquals("۱۱۲ - " + QInfo.getSoorehName(112), ((TextView) lists.findViewById(R.id.tvCurrentSooreh)).getText().toString());
        assertEquals(Color.RED, ((TextView) hezbs.getChildAt(QInfo.Sooreh2Hezb(112))).getCurrentTextColor());
        // Goto writes page 604 and the word index of 112:1 to the preferences, and the resumed
        // reader then shows that sooreh.
        lists.findViewById(R.id.btnGoto).performClick();
        int[] place = new int[2];
        QInfo.getPP4SA(112, 1, place);
        assertEquals(604, MainActivityTest.prefs().getInt(SettingsHelper.PAGE, 0));
        assertEquals(place[0], MainActivityTest.prefs().getInt(SettingsHelper.WORD_IDX, 0));
        assertEquals(QInfo.getSoorehName(112), back(R.id.tvSoorehName));
    }

    @Test
    public void hezbListGoesToTheHezbStart() throws Exception {
        SelectorActivity_S lists = lists();
        ((LinearLayout) lists.findViewById(R.id.llJoz)).getChildAt(3).performClick();
        // Choosing hezb 3 shows the sooreh that the hezb starts in, as its number in Persian
        // digits and its name.
        Host.pass(300);
        assertEquals(Tools.PersianNumbers(String.valueOf(QInfo.Hezb2Sooreh(3))) + " - " + QInfo.getSoorehName(QInfo.Hezb2Sooreh(3)), ((TextView) lists.findViewById(R.id.tvCurrentSooreh)).getText().toString());
        // Goto writes the page and word index where hezb 3 starts.
        lists.findViewById(R.id.btnGoto).performClick();
        int[] place = new int[2];
        QInfo.getPP4H(3, place);
        assertEquals(place[1], MainActivityTest.prefs().getInt(SettingsHelper.PAGE, 0));
        assertEquals(place[0], MainActivityTest.prefs().getInt(SettingsHelper.WORD_IDX, 0));
    }
}

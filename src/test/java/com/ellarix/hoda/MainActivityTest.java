/*
 * Robolectric tests drive MainActivity, the reader, on a landscape screen and check the page,
 * sooreh, ayeh and word texts, the button icons, the dialogs and the activities it starts. Each
 * test writes the settings it needs into the app's shared preferences and then calls start, which
 * commits them before the activity is built, so its creation reads them. Helpers read trimmed
 * texts, the resource id behind an image button's drawable and the line's scroll view, and each
 * action is followed by Host.pass or Host.advance before the assertions. prefs and page are
 * static, so the other test classes use the same preference file and starting setup.
 */
package com.ellarix.hoda;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellarix.hoda.helper.SettingsHelper;
import com.ellarix.hoda.widget.MyScrollView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a 732 by 412 dp landscape screen, and native graphics mode is used for the
 * layouts and scroll offsets the tests measure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Kept so a test can pause the activity it started. Each call to start replaces both fields,
     * so a second start in one test works on a new activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Rule
    public final Host host = new Host();

    /**
     * Opens the private preference file named by SettingsHelper.regFolder. Tests write settings
     * here before a start and read back what the code saved.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsHelper.regFolder, Context.MODE_PRIVATE);
    }

    /**
     * Returns an uncommitted editor so callers can chain more settings. HELP_SHOW_CNT is set to 3
     * because the help test shows that a lower count makes the reader open HelpActivity on start.
     */
    static SharedPreferences.Editor page(int page) {
        return prefs().edit().putInt(SettingsHelper.PAGE, page).putInt(SettingsHelper.HELP_SHOW_CNT, 3);
    }

    /**
     * The settings are committed synchronously before the activity is built, since the reader
     * loads them during setup. Host.pass(1000) runs before any assertion.
     */
    private void start(SharedPreferences.Editor settings) throws Exception {
        settings.commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.pass(1000);
    }

    /**
     * Texts are trimmed, so the comparisons ignore surrounding whitespace.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString().trim();
    }

    /**
     * Uses the Robolectric shadow of the drawable to get the resource id it was created from. The
     * tests compare that id with R.drawable ids such as play and pause.
     */
    private int icon(int id) {
        return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * performClick runs the listener at once, and Host.pass(600) follows before the caller's
     * assertions.
     */
    private void click(int id) throws Exception {
        main.findViewById(id).performClick();
        Host.pass(600);
    }

    private MyScrollView line() {
        return main.findViewById(R.id.svLine);
    }

    /**
     * Sends one event at x and at half the line's height straight to the scroll view. Both of its
     * times are set to the current uptime.
     */
    private void touch(int action, int x) {
        line().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, line().getHeight() / 2, 0));
    }

    @Test
    public void readerShowsTheSavedPlaceAndKeepsItOnPause() throws Exception {
        // Page 2 opens at word index 6 with fading of read words on. The texts then show page 2
        // and ayeh 2 in Persian digits.
        start(page(2).putInt(SettingsHelper.WORD_IDX, 6).putBoolean(SettingsHelper.FADE_OUT_WORDS, true));
        assertEquals("۲", text(R.id.tvNumber));
        assertEquals("البقرة", text(R.id.tvSoorehName));
        assertEquals("۲", text(R.id.tvAyehNumber));
        assertEquals("لَا", text(R.id.tvBigWord));
        assertTrue(text(R.id.tvTranslate).startsWith("این همان کتابی است"));
        // The reader keeps the screen on while it shows a page.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A negative scrollBy moves toward scroll x 0, which RulesTest shows is the page end. The
        // line therefore passes into ayeh 3.
        line().scrollBy(-400, 0);
        Host.pass(200);
        assertEquals("۳", text(R.id.tvAyehNumber));
        LinearLayout words = main.findViewById(R.id.llLine);
        // The first and last children of the line are skipped, so only the children between them
        // are checked. At least one of them must show the colour 0xff383838.
        boolean faded = false;
        for (int i = 1; i < words.getChildCount() - 1; i++)
            faded |= ((TextView) words.getChildAt(i)).getCurrentTextColor() == 0xff383838;
        assertTrue(faded);

        // Pausing saves the place: the same page, a word index past the starting 6 because the
        // line moved forward, and a positive word count. It also clears the keep-screen-on flag.
        controller.pause();
        assertEquals(2, prefs().getInt(SettingsHelper.PAGE, 0));
        assertTrue(prefs().getInt(SettingsHelper.WORD_IDX, 0) > 6);
        assertTrue(prefs().getInt(SettingsHelper.WORD_COUNT, 0) > 0);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void pageButtonsSpacersAndScrollingPastAnEndTurnThePage() throws Exception {
        // Page 1 has no page before it, so the previous-page button leaves page 1 shown.
        start(page(1));
        click(R.id.ibPrevPage);
        assertEquals("۱", text(R.id.tvNumber));
        click(R.id.ibNextPage);
        assertEquals("۲", text(R.id.tvNumber));
        // Page 2 opens at its sooreh title, which shows as the big word together with its
        // translation.
        assertEquals("سورة البقرة", text(R.id.tvBigWord));
        assertEquals("الف، لام، میم", text(R.id.tvTranslate));
        click(R.id.ibPrevPage);
        assertEquals("۱", text(R.id.tvNumber));

        ((LinearLayout) main.findViewById(R.id.llLine)).getChildAt(0).performClick();
        // The click on the line's first child, just above, turns page 1 to page 2 once this pass
        // has run.
        Host.pass(600);
        assertEquals("۲", text(R.id.tvNumber));
        // Each of the twelve steps scrolls a quarter of the remaining distance toward x 0, for
        // example 1600, 1200, 900, 675. The final scrollTo reaches the left end, and reaching that
        // end turns to page 3.
        for (int i = 0; i < 12; i++) {
            line().scrollBy(-line().getScrollX() / 4, 0);
            Host.pass(40);
        }
        line().scrollTo(0, 0);
        Host.pass(600);
        assertEquals("۳", text(R.id.tvNumber));

        // Page 604 is the last, so next page keeps it.
        start(page(604));
        click(R.id.ibNextPage);
        assertEquals("۶۰۴", text(R.id.tvNumber));
    }

    @Test
    public void stepButtonsMoveByAyehFrameAndWord() throws Exception {
        start(page(1));
        // From the start of page 1, two next-ayeh clicks are needed before ayeh 2 shows.
        // Previous-ayeh then goes back to ayeh 1.
        click(R.id.ibNextAyeh);
        click(R.id.ibNextAyeh);
        assertEquals("۲", text(R.id.tvAyehNumber));
        click(R.id.ibPrevAyeh);
        assertEquals("۱", text(R.id.tvAyehNumber));
        // A next-word click must scroll the line more than 300 px toward x 0.
        int before = line().getScrollX();
        click(R.id.ibNextWord);
        assertTrue(line().getScrollX() < before - 300);

        // Training mode hides the recite button. Its first next-word click shows the first word of
        // the page as the big word.
        start(page(1).putBoolean(SettingsHelper.TRAINING_MODE, true));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ibRecite).getVisibility());
        click(R.id.ibNextWord);
        assertEquals("بِسۡمِ", text(R.id.tvBigWord));
        LinearLayout words = main.findViewById(R.id.llLine);
        // Children run from the page end at index 0 to the page start at the last index. So the
        // word one index higher, at count minus 4, is the one ibPrevWord shows after the tapped
        // word.
        TextView tapped = (TextView) words.getChildAt(words.getChildCount() - 5);
        tapped.performClick();
        Host.pass(600);
        assertEquals(tapped.getText().toString().trim(), text(R.id.tvBigWord));
        click(R.id.ibPrevWord);
        assertEquals(((TextView) words.getChildAt(words.getChildCount() - 4)).getText().toString().trim(), text(R.id.tvBigWord));
    }

    @Test
    public void silentPlayScrollsOnAcrossPagesAndPausesWhileTouched() throws Exception {
        // Speed is 10 and ibSound turns sound off, so recite becomes silent play, which scrolls
        // the line toward x 0 over time.
        start(page(1).putInt(SettingsHelper.SPEED, 10));
        click(R.id.ibSound);
        assertEquals(R.drawable.spkoff, icon(R.id.ibSound));
        click(R.id.ibRecite);
        assertEquals(R.drawable.pause, icon(R.id.ibRecite));
        int before = line().getScrollX();
        Host.pass(1000);
        assertTrue(line().getScrollX() < before);

        // While the line is dragged it shows the play icon, so playing pauses while touched. After
        // the finger lifts, playing resumes.
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 250);
        touch(MotionEvent.ACTION_MOVE, 200);
        assertEquals(R.drawable.play, icon(R.id.ibRecite));
        touch(MotionEvent.ACTION_UP, 200);
        Host.pass(600);
        assertEquals(R.drawable.pause, icon(R.id.ibRecite));

        // Advancing 90 s lets silent play run past the end of page 1. It carries on at page 2 and
        // keeps playing.
        Host.advance(90000);
        Host.pass(1000);
        assertEquals("۲", text(R.id.tvNumber));
        assertEquals(R.drawable.pause, icon(R.id.ibRecite));
    }

    @Test
    public void silentPlayStopsAtTheLastPage() throws Exception {
        // Page 604 has no next page, so silent play stays there and the play icon shows again.
        start(page(604).putInt(SettingsHelper.SPEED, 10));
        click(R.id.ibSound);
        click(R.id.ibRecite);
        Host.advance(90000);
        Host.pass(600);
        assertEquals("۶۰۴", text(R.id.tvNumber));
        assertEquals(R.drawable.play, icon(R.id.ibRecite));
    }

    @Test
    public void reciteFollowsTheAudioOnToTheNextSoorehAndAsksForItsAudio() throws Exception {
        // With sound on, recite follows the audio. The loop advances in 100 ms steps, at most 300
        // of them, while page 1 is shown, and records whether ayeh 3 ever appeared.
        start(page(1));
        assertEquals(R.drawable.play, icon(R.id.ibRecite));
        click(R.id.ibRecite);
        assertEquals(R.drawable.pause, icon(R.id.ibRecite));
        boolean ayehThree = false;
        for (int i = 0; i < 300 && text(R.id.tvNumber).equals("۱"); i++) {
            Host.advance(100);
            ayehThree |= text(R.id.tvAyehNumber).equals("۳");
        }
        assertTrue(ayehThree);
        // When page 1 ends, the reader moves to page 2 and shows the download icon. It also opens
        // DialogDownloadConfirm for that sooreh's audio.
        Host.pass(1500);
        assertEquals("۲", text(R.id.tvNumber));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogDownloadConfirm);
        assertEquals(R.drawable.download, icon(R.id.ibRecite));
    }

    @Test
    public void turningToAPageWhoseAudioIsAbsentStopsReciting() throws Exception {
        start(page(1));
        click(R.id.ibRecite);
        // The shown-dialog count is taken first. This shows that the download dialog does not
        // appear during the click's own 600 ms pass, only after a further pass.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(R.id.ibNextPage);
        assertEquals("۲", text(R.id.tvNumber));
        assertEquals(R.drawable.download, icon(R.id.ibRecite));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        Host.pass(1000);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogDownloadConfirm);
    }

    @Test
    public void soundButtonSwapsReciteForSilentPlay() throws Exception {
        start(page(1));
        click(R.id.ibRecite);
        // Turning sound off while reciting keeps playing, but as silent scrolling, and the ayeh
        // stays 1 after a second. Turning sound back on keeps the pause icon.
        click(R.id.ibSound);
        assertEquals(R.drawable.spkoff, icon(R.id.ibSound));
        assertEquals(R.drawable.pause, icon(R.id.ibRecite));
        int before = line().getScrollX();
        Host.pass(1000);
        assertTrue(line().getScrollX() < before);
        assertEquals("۱", text(R.id.tvAyehNumber));
        click(R.id.ibSound);
        assertEquals(R.drawable.spk, icon(R.id.ibSound));
        assertEquals(R.drawable.pause, icon(R.id.ibRecite));
    }

    @Test
    public void helpOpensOnTheFirstThreeStartsAndFromItsButton() throws Exception {
        // A count of 2 makes this start open HelpActivity and store 3. That stored 3 makes the
        // later start, which adds no settings, skip help and hide the help button.
        start(prefs().edit().putInt(SettingsHelper.HELP_SHOW_CNT, 2));
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, prefs().getInt(SettingsHelper.HELP_SHOW_CNT, 0));
        main.findViewById(R.id.ibHelp).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        // The help button's intent names its caller with the extra Activity set to Main. Tapping
        // the help text finishes HelpActivity.
        assertEquals("Main", help.getStringExtra("Activity"));
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        helpActivity.findViewById(R.id.tvHelp).performClick();
        assertTrue(helpActivity.isFinishing());

        start(prefs().edit());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ibHelp).getVisibility());
    }

    /**
     * Touches the given button of the dialog on show, as its listeners expect.
     */
    static void answer(int button) throws Exception {
        // Only an ACTION_DOWN at (1, 1) inside the button is sent, with no up event or click.
        // Host.pass(100) follows before the test checks the result.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.pass(100);
    }

    @Test
    public void exitAsksThenShowsTheNextAdOrElseTheInfoScreen() throws Exception {
        // URL_LIST holds entries that each end with a pipe, and this one has two.
        start(page(1).putString(SettingsHelper.URL_LIST, "http://apps.vendor.example/ad1.aspx|http://apps.vendor.example/ad2.aspx|"));
        main.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogConfirm);
        // Answering no closes the dialog and keeps the reader running.
        answer(R.id.llNoClose);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // Answering yes finishes the reader and opens WebviewActivity on the first entry. That
        // entry is removed, so the list keeps only the second entry with its pipe.
        answer(R.id.llYesClose);
        assertTrue(main.isFinishing());
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://apps.vendor.example/ad1.aspx", web.getStringExtra("url"));
        assertEquals("http://apps.vendor.example/ad2.aspx|", prefs().getString(SettingsHelper.URL_LIST, ""));

        // With an empty list, confirming exit opens SplashActivity with AutoClose set instead.
        start(page(1).putString(SettingsHelper.URL_LIST, ""));
        main.onBackPressed();
        answer(R.id.llYesClose);
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("AutoClose", false));
    }

    @Test
    public void keysVibrateAndSoundAsTheSettingsSay() throws Exception {
        // The vibrator comes from the application's system service, so its Robolectric shadow
        // records what a key press did.
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        start(page(1));
        int sounds = Host.sounds.size();
        main.findViewById(R.id.ibNextAyeh).performClick();
        assertTrue(shadowOf(vibrator).isVibrating());
        // The second element of a vibration pattern is the first on-time, here 30 ms. Each key
        // press adds one entry to Host.sounds.
        assertEquals(30, shadowOf(vibrator).getPattern()[1]);
        assertEquals(sounds + 1, Host.sounds.size());
        Host.pass(200);

        // With KEY_VIBRATION and KEY_SOUND off, the same key neither vibrates nor adds a sound.
        start(page(1).putBoolean(SettingsHelper.KEY_VIBRATION, false).putBoolean(SettingsHelper.KEY_SOUND, false));
        sounds = Host.sounds.size();
        main.findViewById(R.id.ibNextAyeh).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(sounds, Host.sounds.size());
    }
}

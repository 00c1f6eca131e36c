/*
 * Checks three rules outside the activities. Tools.PersianNumbers converts digits, and
 * SettingsHelper corrects and keeps values through Load and Save. MyScrollView tells the ends of a
 * page and whether a child is visible.
 */
package com.ellarix.hoda;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ellarix.hoda.helper.SettingsHelper;
import com.ellarix.hoda.helper.Tools;
import com.ellarix.hoda.widget.MyScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void persianNumbersReplaceOnlyDigits() {
        // Only the ASCII digits become Persian digits, while the letters, dot, dash and spaces
        // stay as they are.
        assertEquals("ویرایش ۱.۰ - ۲۳۴۵۶۷۸۹", Tools.PersianNumbers("ویرایش 1.0 - 23456789"));
    }

    @Test
    public void settingsMendInvalidPlacesAndKeepBigWordInTraining() {
        // Page 605 is past the last page, 604, and word index -3 is negative, so Load replaces
        // them with page 1 and index 0.
        MainActivityTest.prefs().edit().putInt(SettingsHelper.PAGE, 605).putInt(SettingsHelper.WORD_IDX, -3)
                .putInt(SettingsHelper.LAST_ID, 7).commit();
        SettingsHelper settings = SettingsHelper.getInstance();
        settings.Load(app);
        assertEquals(1, settings.getPage());
        assertEquals(0, settings.getWordIdx());
        // Training mode keeps the big word on, so turning it off does not survive Save and Load.
        // Save leaves LAST_ID untouched. With colours not inverted, the top-bar line colour is
        // 0xffffeff3.
        settings.setTrainingMode(true);
        settings.setShowBigWord(false);
        settings.setInvertColors(false);
        settings.Save(app);
        settings.Load(app);
        assertTrue(settings.isShowBigWord());
        assertEquals(7, MainActivityTest.prefs().getInt(SettingsHelper.LAST_ID, 0));
        assertEquals(0xffffeff3, settings.getTBLineColor());
    }

    @Test
    public void scrollViewEndsAreThePageStartOnTheRightAndItsEndOnTheLeft() {
        MyScrollView scroll = new MyScrollView(app, null);
        LinearLayout line = new LinearLayout(app);
        // Children 800, 400 and 800 px wide make a 2000 px line in a 500 px view, so scroll x runs
        // from 0 to 1500.
        for (int width : new int[] {800, 400, 800})
            line.addView(new View(app), new LinearLayout.LayoutParams(width, 10));
        scroll.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 10));
        scroll.setLinearLayout(line);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 500, 10);

        // Scroll x 1500 is the page top, the start on the right, and 0 is the page bottom.
        scroll.scrollTo(1500, 0);
        assertTrue(scroll.isPageTop());
        assertFalse(scroll.isPageBottom());
        scroll.scrollTo(0, 0);
        assertTrue(scroll.isPageBottom());
        assertFalse(scroll.isPageTop());
        // At 750 the view shows x 750 to 1250. The middle child spans 800 to 1200 and is wholly
        // inside, while each outer child is only partly inside, so isChildVisible counts only
        // children shown whole.
        scroll.scrollTo(750, 0);
        assertFalse(scroll.isPageTop() || scroll.isPageBottom());
        assertFalse(scroll.isChildVisible(line.getChildAt(0)));
        assertTrue(scroll.isChildVisible(line.getChildAt(1)));
        assertFalse(scroll.isChildVisible(line.getChildAt(2)));
    }
}

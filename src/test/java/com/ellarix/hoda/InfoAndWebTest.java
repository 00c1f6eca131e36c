/*
 * Robolectric tests of two screens. SplashActivity is opened as the info screen, with or without
 * its AutoClose countdown. WebviewActivity runs with its WebView under the Browser shadow, so the
 * URL and body it posts can be checked. The info test follows each link and share action through
 * the intents the screen starts, and the countdown test moves time with Host.pass. The web test
 * triggers each JavaScript interface the page can call and checks the result code the screen
 * leaves for its caller.
 */
package com.ellarix.hoda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoAndWebTest {

    @Rule
    public final Host host = new Host();

    /**
     * Without the extra the screen stays until it is closed; with it, the countdown runs.
     */
    private static SplashActivity info(boolean autoClose) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (autoClose)
            intent.putExtra("AutoClose", true);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void infoScreenShowsTheInfoOpensTheStudiosSharesAndCloses() {
        SplashActivity info = info(false);
        assertTrue(((TextView) info.findViewById(R.id.tvInfo)).getText().toString().startsWith("هدی"));
        // Without AutoClose, no countdown text is shown.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.tvCounter).getVisibility());
        info.findViewById(R.id.tvRecommend).performClick();
        // The share is wrapped in a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(info).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(info.getString(R.string.MSG_SHARE), share.getStringExtra(Intent.EXTRA_TEXT));
        info.findViewById(R.id.ivValraVia).performClick();
        assertEquals(Uri.parse("http://studio-one.example"), shadowOf(info).getNextStartedActivity().getData());
        // Following the first logo link also closes the screen.
        assertTrue(info.isFinishing());

        // Each link needs a fresh screen, because the earlier one has finished.
        info = info(false);
        info.findViewById(R.id.ivEllaRix).performClick();
        assertEquals(Uri.parse("http://studio-two.example"), shadowOf(info).getNextStartedActivity().getData());
        info = info(false);
        info.findViewById(R.id.ivClose).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void infoScreenCountsDownRestartsOnATouchAndClosesItself() throws Exception {
        SplashActivity info = info(true);
        Host.pass(1500);
        // A touch after 1.5 s must restart the count, so 100 ms later it shows five again in
        // Persian digits.
        info.findViewById(R.id.svInfo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.pass(100);
        assertEquals("۵ " + info.getString(R.string.MSG_AUTO_CLOSE), ((TextView) info.findViewById(R.id.tvCounter)).getText().toString());
        Host.pass(4000);
        // 4.1 s after the touch the screen is still open, so the count did restart; it must then
        // close within another 4 s.
        assertTrue(!info.isFinishing());
        for (int i = 0; i < 40 && !info.isFinishing(); i++)
            Host.pass(100);
        assertTrue(info.isFinishing());
    }

    /**
     * The browser: records what the page was posted.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        /**
         * Static, so each field holds what the last WebView in the test posted.
         */
        static String url;
        static byte[] posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            Browser.url = url;
            posted = postData;
        }
    }

    @Test
    @Config(shadows = Browser.class)
    public void webScreenPostsTheDeviceCodeAndClosesFromThePageOrBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("url", "http://apps.vendor.example/ad.aspx");
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals("http://apps.vendor.example/ad.aspx", Browser.url);
        // The body is the Android ID that the Host rule stores, in upper case.
        assertEquals("IMEI=3F2A9C71B04E8D56", new String(Browser.posted, StandardCharsets.US_ASCII));
        WebView view = web.findViewById(R.id.wvBrowser);
        ((WebviewActivity.ViewCancelInterface) shadowOf(view).getJavascriptInterface("viewCanceled")).performClick();
        assertTrue(web.isFinishing());
        // The page's cancel interface finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());

        web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        view = web.findViewById(R.id.wvBrowser);
        ((WebviewActivity.ViewDoneInterface) shadowOf(view).getJavascriptInterface("viewDone")).performClick();
        // The done interface leaves RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        web.onBackPressed();
        assertTrue(web.isFinishing());
        // Back also finishes with RESULT_OK, not with a cancel.
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }
}

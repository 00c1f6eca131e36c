/*
 * Shows a web page in landscape, loaded by an HTTP POST to the url extra with a body holding the
 * code from HwCode, and returns a result to the activity that started it. The page closes this
 * screen by calling performClick on one of two JavaScript objects. viewDone gives RESULT_OK and
 * viewCanceled gives RESULT_CANCELED, both through onReturn. The back key also ends with
 * RESULT_OK.
 */
package com.ellarix.hoda;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellarix.hoda.helper.HwCode;

import org.apache.http.util.EncodingUtils;

public class WebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        WebView mWebView = (WebView) findViewById(R.id.wvBrowser);
        if (null != mWebView)
        {
            mWebView.setWebViewClient(new WebViewClient());

            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            // Caching is off, so each load goes to the network.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setJavaScriptEnabled(true);
            // These names are the objects the page's scripts call. JavaScript, enabled just above,
            // is needed for them to be reachable.
            mWebView.addJavascriptInterface(new ViewDoneInterface(), "viewDone");
            mWebView.addJavascriptInterface(new ViewCancelInterface(), "viewCanceled");
        }

        // The POST is sent only on first creation, not when the activity is recreated from saved
        // state.
        if(savedInstanceState==null){
            Bundle bundle = getIntent().getExtras();

            if (bundle != null)
            {
                HwCode hwCode = new HwCode(this);
                String url = bundle.getString("url");
                String postData = "IMEI=" + hwCode.getCode();

                Log.d("HodaDebug", "Navigate 2 : " + url);

                mWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
            }
        }
    }

    /**
     * Sets the result code for the caller and closes the screen.
     */
    void onReturn(int resultCode)
    {
        setResult(resultCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        onReturn(Activity.RESULT_OK);
    }

    public class ViewDoneInterface {
        @JavascriptInterface
        public void performClick() {
            onReturn(Activity.RESULT_OK);
        }
    }

    public class ViewCancelInterface {
        @JavascriptInterface
        public void performClick() {
            onReturn(Activity.RESULT_CANCELED);
        }
    }
}

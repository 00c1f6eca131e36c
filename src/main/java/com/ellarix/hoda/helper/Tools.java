/*
 * Static helpers used across the app: dp and pixel conversion by the system display density,
 * Persian digits for display, a connected-network check, and a usage report sent from stored
 * settings.
 */
package com.ellarix.hoda.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ellarix.hoda.data.AppConstants;

public class Tools {

    /**
     * Multiplies by the system density and rounds; at density 2.0, 10 dp gives 20 px, and
     * pxToDp(21) gives 10.5, rounded to 11.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Replaces the digits 0-9 with Persian digits; every other character is kept.
     */
    public static String PersianNumbers(String text) {
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            char ch = sb.charAt(i);
            // Each ASCII digit is offset from the Persian zero, so '7' becomes the Persian seven;
            // a null text throws in the StringBuilder constructor.
            if (ch >= '0' && ch <= '9')
                sb.setCharAt(i, (char) ('\u06f0' + (ch - '0')));
        }
        return sb.toString();
    }

    public static boolean IsNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sends the app id, the device code and the words-read count to the server, with no dialog.
     */
    public static void UploadUsage(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SettingsHelper.regFolder, Context.MODE_PRIVATE);
        // A missing word count is sent as 0; the query string goes in as the second execute
        // argument, after the URL.
        String param = "?AppID=" + AppConstants.APP_ID + "&IMEI=" + new HwCode(context).getCode()
                + "&WordCount=" + sharedPrefs.getInt(SettingsHelper.WORD_COUNT, 0);
        new ATServerComm(context, "", "").execute(AppConstants.URL_SAVE_USAGE, param);
    }
}

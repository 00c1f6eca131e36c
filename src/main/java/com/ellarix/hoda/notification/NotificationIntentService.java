/*
 * Runs on an IntentService worker thread to poll a notification server and act on its single
 * reply. A start intent checks connectivity and sends the last stored notification id, the app id
 * and a device code as query parameters. It then parses an id|text|url reply: empty text stores
 * the url in the URL_LIST preference, otherwise a system notification is shown, and in both cases
 * the new id is stored as LAST_ID so the next poll asks from there. The static myContext is set
 * only by the two factory methods, so intents must be built through them before the service
 * handles one. completeWakefulIntent runs after every intent, which releases any wake lock taken
 * when the service was started through a WakefulBroadcastReceiver.
 */
package com.ellarix.hoda.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import com.ellarix.hoda.MainActivity;
import com.ellarix.hoda.R;
import com.ellarix.hoda.data.AppConstants;
import com.ellarix.hoda.helper.HwCode;
import com.ellarix.hoda.helper.SettingsHelper;
import com.ellarix.hoda.helper.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationIntentService extends IntentService {

    private static final String ACTION_START = "com.ellarix.hoda.notification.action.ACTION_START";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERR = RESULT_OK + 1;
    private static final int RESULT_NO_INTERNET = RESULT_OK + 2;
    private static final int RESULT_CONNECTION_FAILED = RESULT_OK + 3;
    private static final int NOTIFICATION_ID = 1;
    private static final String ACTION_DELETE = "com.ellarix.hoda.notification.action.ACTION_DELETE";

    /**
     * Body of the last reply; it is reset to "" at the start of each GetServerResponse call and
     * read only after that call returns RESULT_OK.
     */
    private String serverResponse;
    /**
     * Set by the factory methods and used for network checks, preferences and the link intent; it
     * stays null if the service is started by an intent built elsewhere.
     */
    private static Context myContext;

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createIntentStartNotificationService(Context context) {
        myContext = context;
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    public static Intent createIntentDeleteNotification(Context context) {
        myContext = context;
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("NotifyTag","onHandleIntent, started handling a notification event");
        try {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                processStartNotification(intent);
            }
            if (ACTION_DELETE.equals(action)) {
                processDeleteNotification(intent);
            }
        } finally {
            // Runs in finally so the wake lock held by startWakefulService is released even when
            // handling throws.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void processDeleteNotification(Intent intent) {
        Log.d("NotifyTag","Done with this notification");
    }
    private void processStartNotification(Intent intent) {

        Log.d("NotifyTag","processStartNotification");

        // Connectivity is checked here and again inside GetServerResponse; returning here skips
        // the poll and leaves LAST_ID untouched.
        if (!Tools.IsNetworkAvailable(myContext)) {
            Log.d("NotifyTag", "No Internet 2 check notifications" );
            return;
        }


        int LastID = getLastID(myContext);

        HwCode hwCode = new HwCode(myContext);

        // With stored id 7, the query becomes ?LastID=7&AppID=<app id>&IsDemo=1&IMEI=<device
        // code>, and it is appended directly to URL_NOTIFICATION.
        String Param = "?LastID=" + LastID + "&AppID=" + AppConstants.APP_ID + "&IsDemo=1" + "&IMEI=" + hwCode.getCode();
        Log.d("NotifyTag", Param);
        int status = GetServerResponse(AppConstants.URL_NOTIFICATION, Param);
        // Any result other than RESULT_OK leaves LastID unchanged, so the same id is requested
        // again next time.
        if (status == RESULT_OK) {
            // response format: id|text|url
            String[] result = serverResponse.split("\\|", -1);
            // The limit of -1 keeps trailing empty fields, so "12|Hi|" splits into three parts
            // with an empty url and is accepted; a reply with fewer or more pipes is dropped
            // without storing anything.
            if (result.length == 3)
            {
                // A response whose id is not a number is ignored the same way.
                try {
                    LastID = Integer.parseInt(result[0]);
                } catch (NumberFormatException e) {
                    return;
                }
                // Empty text marks a url-only entry: "12||<url>" appends the url to the stored
                // list and shows nothing.
                if (result[1].isEmpty())
                    Add2AdsUrl(myContext, result[2]);
                else
                    // show notification
                    ShowNotification(result[1], result[2]);
                // The id is stored only after the reply is handled, so if showing the notification
                // throws, the old id stays and the same reply is fetched again.
                setLastID(myContext, LastID);
            }
        }
    }

    private String LoadAdsUrl(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SettingsHelper.regFolder, Context.MODE_PRIVATE);
        return sharedPrefs.getString(SettingsHelper.URL_LIST, "");
    }
    /**
     * Appends the url followed by "|" to the stored string without checking for duplicates, so
     * adding "a" and then "b" to an empty list stores "a|b|".
     */
    private void Add2AdsUrl(Context context, String url) {

        SharedPreferences sharedPrefs = context.getSharedPreferences(SettingsHelper.regFolder, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = sharedPrefs.edit();

        String curUrls = LoadAdsUrl(context);

        String PrefStr = curUrls + url + "|";

        editor.putString(SettingsHelper.URL_LIST, PrefStr);
        editor.commit();
    }

    private int getLastID(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SettingsHelper.regFolder, Context.MODE_PRIVATE);
        return  sharedPrefs.getInt(SettingsHelper.LAST_ID, 0);
    }

    private void setLastID(Context context, int LastID) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SettingsHelper.regFolder, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = sharedPrefs.edit();
        editor.putInt(SettingsHelper.LAST_ID, LastID);
        editor.commit();
    }

    /**
     * Uses a fixed id, so each new notification replaces the one still shown. With no url, tapping
     * it opens MainActivity; with a url, tapping it sends an ACTION_VIEW intent for that address.
     */
    private void ShowNotification(String notifyText, String url) {

        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.notification).setContent(remoteViews);

        if (url.isEmpty()) {
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(
                            this,
                            NOTIFICATION_ID,//requestId
                            new Intent(this, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
        }
        else
        {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(url));
            PendingIntent pendingIntent = PendingIntent.getActivity(myContext, 0, notificationIntent,  0);
            mBuilder.setContentIntent(pendingIntent);
        }

        mBuilder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        // Html.fromHtml renders simple markup in the server text, such as bold tags, instead of
        // showing it literally.
        remoteViews.setTextViewText(R.id.tvMessage, Html.fromHtml(notifyText));

        NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }


    // rejects responses that were redirected to another host
    private boolean IsValidPage(URL aURL, HttpURLConnection aUrlConnection) {
        return     aURL.getHost().equals(aUrlConnection.getURL().getHost());
    }

    /**
     * Joins lines without separators, so a reply "12|a\nb|c" becomes "12|ab|c"; the reader decodes
     * with the platform default charset.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        String result = "";
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }


    /**
     * Returns RESULT_OK only for HTTP 200, with the body left in serverResponse; any other status
     * gives RESULT_CONNECTION_FAILED and any exception gives RESULT_ERR. Once the connection is
     * opened, it is disconnected on every path.
     */
    private int GetServerResponse(String urlAdd, String paramStr) {
        serverResponse = "";

        if (!Tools.IsNetworkAvailable(myContext))
            return RESULT_NO_INTERNET;

        HttpURLConnection urlConnection = null;
        try {

            URL url = new URL(urlAdd + paramStr);
            urlConnection = (HttpURLConnection) url.openConnection();

            if (!IsValidPage(url, urlConnection))
                return RESULT_CONNECTION_FAILED;

            urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(AppConstants.CONNECTION_TIMEOUT);

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                serverResponse = convertInputStreamToString(in);
                return RESULT_OK;
            }

        } catch (Exception e) {
            return RESULT_ERR;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return RESULT_CONNECTION_FAILED;

    }}

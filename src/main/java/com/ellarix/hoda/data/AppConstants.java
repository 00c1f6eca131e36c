/*
 * Holds app-wide fixed values: identifiers, timing values, server endpoints, a help display limit
 * and folder names. Of the shown classes, only ATServerComm reads one of them, CONNECTION_TIMEOUT.
 */
package com.ellarix.hoda.data;

public class AppConstants {
    public static final String MY_TAG   = "Bahram";

    public static final int APP_ID                  =   3076;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    public static final long NOTIFICATION_CHECK_TIME    =   5 * 60 * 1000;
    /**
     * Milliseconds, passed to HttpURLConnection.setConnectTimeout in ATServerComm.
     */
    public static final int CONNECTION_TIMEOUT  = 20000;
    public static final int READ_TIMEOUT        = 3000;
    public static final int SPLASH_TIME         = 6000;
    public static final int INTRO_TIME          = 5000;
    public static final int SLEEP_TIME          = 120;

    public static final String URL_MEDIA_SERVER     =   "http://apps.vendor.example/getserver.aspx";
    public static final String URL_NOTIFICATION     =   "http://apps.vendor.example/Notifications.aspx";
    public static final String URL_SAVE_USAGE       =   "http://apps.vendor.example/Usage.aspx";

    public static final int MAX_HELP_AUTO_SHOW      =   3;

    public static final String MAIN_FOLDER          =   "Hoda";
    public static final String MAIN_RECITATION      =   "Menshavi";

}

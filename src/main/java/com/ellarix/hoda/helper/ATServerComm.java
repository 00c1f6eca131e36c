/*
 * Runs one HTTP GET on a background thread and keeps the outcome in fields that callers read
 * afterwards through getResult and getServerResponse. onPreExecute can show a progress dialog that
 * cannot be cancelled, and it resets state. doInBackground checks connectivity, builds the URL
 * from two parameters and reads the body. onPostExecute only dismisses the dialog. As an
 * AsyncTask, an instance can be executed only once.
 */
package com.ellarix.hoda.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.ellarix.hoda.data.AppConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ATServerComm  extends AsyncTask<String, Void, Integer> {
    /**
     * RESULT_OK means HTTP 200 with the body read; RESULT_NO_INTERNET means no connected active
     * network; RESULT_CONNECTION_FAILED means a host mismatch or a non-200 status; RESULT_ERR
     * means an exception was thrown.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERR = 1;
    public static final int RESULT_NO_INTERNET = 2;
    public static final int RESULT_CONNECTION_FAILED = 3;

    private final Context context;
    private String title;
    private String message;
    private int result;
    private ProgressDialog progressDialog = null;
    private String serverResponse;

    public ATServerComm(Context context , String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public boolean IsBusy() {
        return getStatus() == Status.RUNNING;
    }
    public int getResult() {
        return result;
    }
    public String getServerResponse() {
        return serverResponse;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog appears only when both title and message are non-empty, so empty strings run
        // the request with no visible dialog.
        if( !title.isEmpty() && !message.isEmpty() ) {
            progressDialog = ProgressDialog.show(context, title, message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        result = RESULT_ERR;
        serverResponse = "";
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params[0] and params[1] are joined by plain concatenation with nothing inserted between
        // them.
        String httpHeader = params[0];
        String request = params[1];
        serverResponse = "";
        // This stays the result when the request runs but IsValidPage fails or the status is not
        // 200.
        result = RESULT_CONNECTION_FAILED;
        if (!IsNetworkAvailable()) {
            result = RESULT_NO_INTERNET;
        } else {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(httpHeader + request);
                urlConnection = (HttpURLConnection) url.openConnection();
                if (IsValidPage(url, urlConnection)) {
                    urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setUseCaches(false);
                    urlConnection.setConnectTimeout(AppConstants.CONNECTION_TIMEOUT);
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        serverResponse = convertInputStreamToString(in);
                        result = RESULT_OK;
                    }
                }
            } catch (Exception e) {
                result = RESULT_ERR;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
        return result;
    }

    private boolean IsValidPage(URL url, HttpURLConnection urlConnection){
        // Compares the host of the URL built here with the host the connection reports; when they
        // differ, no request is sent.
        return url.getHost().equals(urlConnection.getURL().getHost());
    }

    private boolean IsNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String interim = "";
        String Result = "";
        while((interim = bufferedReader.readLine()) != null) {
            // readLine strips line terminators, so a multi-line body arrives joined without
            // separators: "a\nb" becomes "ab".
            Result += interim;
        }
        inputStream.close();
        return Result;
    }
}

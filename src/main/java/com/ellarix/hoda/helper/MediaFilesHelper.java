/*
 * Gets the three-digit-numbered mp3 for the current sooreh onto the device and reports where it
 * is. IsMediaInstalled and FindMp3Path look in internal storage, then external storage, and
 * IsMediaInstalled also checks bundled assets. MakeLibrary copies from assets or from a finished
 * DownloadManager file, and StartDownloadMedia fetches the file first. A download goes through
 * DownloadManager, whose completion broadcast leads to CopyDownload, or, when enqueue throws,
 * through the ATDownloadMedia task into the cache directory. Successful routes end in
 * InstallMediaFile, whose background copy calls ProcessCompleted. The sooreh, busy and downloadID
 * fields are shared across these steps, and busy stays set from the start of a job until
 * ProcessCompleted.
 */
package com.ellarix.hoda.helper;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.ellarix.hoda.R;
import com.ellarix.hoda.data.AppConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MediaFilesHelper
{
    /**
     * Wait dialog shown by StartDownloadMedia and dismissed by the completion receiver or when
     * enqueue fails.
     */
    private ProgressDialog progressDialog;

    private Context         context;
    private DownloadManager downloadManager;
    /**
     * ID of the DownloadManager request being waited for, set by enqueue or by IsInProgress; the
     * receiver ignores broadcasts for other IDs.
     */
    private long            downloadID;
    /**
     * Sooreh number that every name, path and title is built from; SetSooreh refuses to change it
     * while busy.
     */
    private int             sooreh;
    /**
     * Chooses where Mp3File() and InstallMediaFile write: the app files directory when true, the
     * external storage folder when false. Defaults to true.
     */
    private boolean         internalMemory;

    private ATDownloadMedia atDownloadMedia;

    private static final String downloadCompleteIntentName = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    private IntentFilter downloadCompleteIntentFilter = new IntentFilter(downloadCompleteIntentName);
    /**
     * Base URL for downloads; URLs are built as mediaServer + "/" + MAIN_RECITATION + "/" + the
     * three-digit name, so a trailing slash here would give a doubled slash.
     */
    private String  mediaServer = "";
    /**
     * Set true by MakeLibrary or StartDownloadMedia and cleared only by ProcessCompleted; while
     * set, SetSooreh leaves sooreh unchanged.
     */
    private boolean busy;

    public MediaFilesHelper(Context context)
    {
        this.context            = context;
        this.busy               = false;
        this.internalMemory     = true;

        downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns false and keeps the old value while a copy or download runs, so the running job's
     * file names don't change under it.
     */
    public boolean SetSooreh(int s)
    {
        if (isBusy())
            return false;
        sooreh = s;
        return true;
    }

    public void SetStoreInternal(boolean store)
    {
        this.internalMemory = store;
    }

    public String getMediaServer()
    {
        return mediaServer;
    }

    public void setMediaServer(String mediaServer)
    {
        this.mediaServer = mediaServer;
    }

    /**
     * Zero-pads to three digits with an English locale so the digits stay ASCII: sooreh 7 gives
     * mp3/007.mp3, sooreh 114 gives mp3/114.mp3.
     */
    public String AssetsMp3Name(int sooreh)
    {
        return "mp3/"+String.format(Locale.ENGLISH, "%03d", sooreh)+".mp3";
    }

    public String AssetsMp3Name()
    {
        return AssetsMp3Name(sooreh);
    }

    public boolean IsAssetsAvailable()
    {
        return IsAssetsAvailable(sooreh);
    }

    /**
     * Reports whether the bundled asset for the given sooreh can be opened; any IOException,
     * including a missing asset, counts as unavailable.
     */
    public boolean IsAssetsAvailable(int sooreh)
    {
        boolean available;

        try
        {
            // Opening the asset only probes for existence; the stream is closed at once.
            context.getAssets().open(AssetsMp3Name(sooreh)).close();
            available = true;
        }
        catch (IOException e)
        {
            available = false;
        }
        return available;
    }

    /**
     * Bare file name, e.g. 007.mp3 for sooreh 7, shared by the local file, the cache file and the
     * download URL.
     */
    private String Mp3Name()
    {
        return String.format(Locale.ENGLISH, "%03d", sooreh)+".mp3";
    }

    /**
     * Title given to DownloadManager requests; IsInProgress, FindSourceFile and DeleteTempDownload
     * find this sooreh's requests by it.
     */
    private String SoorehMediaTitle()
    {
        return AppConstants.MAIN_RECITATION+Mp3Name();
    }

    public File Mp3File()
    {
        return Mp3File(internalMemory);
    }

    /**
     * Internal gives app files directory/007.mp3; external gives external storage
     * root/MAIN_FOLDER/MAIN_RECITATION/007.mp3. The file need not exist.
     */
    private File Mp3File(boolean internal)
    {
        String filename = Mp3Name();

        File mediaFile;
        if (internal)
            mediaFile = new File(context.getFilesDir(), filename);
        else
        {
            String folder = "/"+AppConstants.MAIN_FOLDER+"/"+AppConstants.MAIN_RECITATION;
            mediaFile = new File(Environment.getExternalStorageDirectory()+folder, filename);
        }
        return mediaFile;
    }

    /**
     * Returns the internal copy's absolute path if it exists, else the external one, else an empty
     * string; bundled assets are not considered here.
     */
    public String FindMp3Path()
    {
        String ret;
        File f = Mp3File(true);
        if (f.exists())
            ret = f.getAbsolutePath();
        else
        {
            f = Mp3File(false);
            if (f.exists())
                ret = f.getAbsolutePath();
            else
                ret = "";
        }
        return ret;
    }

    /**
     * Checks another sooreh by swapping it in and restoring the old value. Both swaps go through
     * SetSooreh, so while busy the check runs on the current sooreh instead.
     */
    public boolean IsMediaInstalled(int sooreh)
    {
        boolean existence;
        int saveSooreh = this.sooreh;

        SetSooreh(sooreh);
        existence = IsMediaInstalled();
        SetSooreh(saveSooreh);

        return existence;
    }

    /**
     * True when the mp3 exists internally, externally, or as a bundled asset, checked in that
     * order.
     */
    public boolean IsMediaInstalled()
    {
        boolean existence = true;
        File file = Mp3File(true);
        if (!file.exists())
        {
            file = Mp3File(false);
            if (!file.exists())
                existence = IsAssetsAvailable();
        }
        return existence;
    }

    /**
     * Leaves sooreh set to the argument unless busy. Ready means MakeLibrary has a source: a
     * bundled asset or a successful DownloadManager file with this sooreh's title.
     */
    public boolean IsDownloadReady(int sooreh)
    {
        SetSooreh(sooreh);
        return IsAssetsAvailable() || !FindSourceFile().isEmpty();
    }

    public boolean isBusy()
    {
        return busy;
    }

    /**
     * Ends a job: clears busy and removes this sooreh's finished DownloadManager entries; removing
     * an entry also deletes its downloaded file, so this must follow the copy.
     */
    private void ProcessCompleted()
    {
        busy = false;
        DeleteTempDownload();
    }

    /**
     * Looks for a pending or running request with this sooreh's title; on a match it stores that
     * request's ID in downloadID so the completion receiver accepts its broadcast.
     */
    private boolean IsInProgress()
    {
        boolean inProgress = false;
        DownloadManager.Query query = new DownloadManager.Query();
        // The two status flags are ORed so one query covers both states.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(query);
        // Downloads are matched by title rather than ID, so requests from earlier sessions for the
        // same sooreh are found too, and the receiver then waits for that request. The comparison
        // ignores case.
        String mediaTitle = SoorehMediaTitle();
        if ((cursor != null) && cursor.moveToFirst())
        {
            do
            {
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                if (title.compareToIgnoreCase(mediaTitle) == 0)
                {
                    inProgress = true;
                    downloadID = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    break;
                }
                cursor.moveToNext();
            }
            while (!cursor.isAfterLast());
        }
        if (cursor != null) cursor.close();
        return inProgress;
    }

    /**
     * Returns the local file name of the first successful download whose title matches, or an
     * empty string when none does; the loop condition stops at the first match.
     */
    private String FindSourceFile()
    {
        String fileName = "";
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor cursor = downloadManager.query(query);
        String mediaTitle = SoorehMediaTitle();
        if ((cursor != null) && cursor.moveToFirst())
        {
            do
            {
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                if (title.compareToIgnoreCase(mediaTitle) == 0)
                    fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                cursor.moveToNext();
            }
            while (!cursor.isAfterLast() && fileName.isEmpty());
        }
        if (cursor != null) cursor.close();
        return fileName;
    }

    /**
     * Removes every successful or failed request carrying this sooreh's title, not just the one in
     * downloadID.
     */
    private void DeleteTempDownload()
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
        Cursor cursor = downloadManager.query(query);
        String mediaTitle = SoorehMediaTitle();
        if ((cursor != null) && cursor.moveToFirst())
        {
            do
            {
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                if (title.compareToIgnoreCase(mediaTitle) == 0)
                {
                    long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    downloadManager.remove(id);
                }
                cursor.moveToNext();
            }
            while (!cursor.isAfterLast());
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Marks busy before copying; a bundled asset wins over a downloaded file. When neither exists
     * FindSourceFile gives an empty name, and CopyDownload then shows the failure toast and calls
     * ProcessCompleted.
     */
    public void MakeLibrary()
    {
        busy = true;
        if (IsAssetsAvailable())
            CopyAssets();
        else
        {
            String fileName = FindSourceFile();
            CopyDownload(fileName);
        }
    }

    /**
     * Shows a non-cancelable wait dialog, then either attaches to an existing request for this
     * sooreh or enqueues a new one. Always returns true; the outcome arrives through
     * downloadCompleteReceiver or, after a fallback, through ATDownloadMedia.
     */
    public boolean StartDownloadMedia()
    {
        busy = true;
        progressDialog = ProgressDialog.show(context, context.getString(R.string.TXT_DOWNLOAD), context.getString(R.string.MSG_DOWNLOAD_MEDIA));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Registered before looking up or enqueuing, so a completion broadcast that arrives right
        // after enqueue is not missed.
        context.registerReceiver(downloadCompleteReceiver, downloadCompleteIntentFilter);
        if (!IsInProgress())
        {
            String mediaTitle = SoorehMediaTitle();
            // Example: mediaServer S and sooreh 7 give S/MAIN_RECITATION/007.mp3.
            String mediaUrl = mediaServer+"/"+AppConstants.MAIN_RECITATION+"/"+Mp3Name();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaUrl));
            request.setTitle(mediaTitle);
            request.setDescription(context.getString(R.string.MSG_DOWNLOAD_MEDIA));
            // Hidden from the system Downloads list; the title still identifies it for the lookups
            // in this class.
            request.setVisibleInDownloadsUi(false);
            try
            {
                downloadID = downloadManager.enqueue(request);
            }
            catch (Exception e)
            {
                // If enqueue throws, the receiver and dialog are undone first, since the fallback
                // task shows its own progress dialog; busy stays set for it.
                context.unregisterReceiver(downloadCompleteReceiver);
                progressDialog.dismiss();
                StartDirectDownload();
            }
        }
        return true;
    }

    /**
     * Downloads the same URL straight into the cache directory as the three-digit name on an
     * AsyncTask; its onPostExecute copies the result into place or ends the job.
     */
    void StartDirectDownload()
    {
        String mediaUrl = mediaServer+"/"+AppConstants.MAIN_RECITATION+"/"+Mp3Name();

        atDownloadMedia = new ATDownloadMedia(context);
        atDownloadMedia.setMessage(context.getString(R.string.MSG_DOWNLOAD_MEDIA));
        atDownloadMedia.setTitle(context.getString(R.string.TXT_DOWNLOAD));
        atDownloadMedia.execute(mediaUrl, context.getCacheDir()+File.separator+Mp3Name());
    }

    /**
     * Copies the stream into Mp3File() on a worker thread behind a horizontal progress dialog
     * scaled 0..1000, then closes the stream and calls ProcessCompleted.
     */
    public void InstallMediaFile(final InputStream myInput)
    {
        final ProgressDialog copyProgressDlg = new ProgressDialog(context);
        copyProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        copyProgressDlg.setMessage(context.getString(R.string.MSG_COPY_MEDIA));
        copyProgressDlg.setCancelable(false);
        copyProgressDlg.setCanceledOnTouchOutside(false);
        copyProgressDlg.show();

        // The destination follows the current internalMemory setting, while the source stream is
        // supplied by the caller. Its folder is made if missing.
        final String outFileName = Mp3File().getAbsolutePath();
        Mp3File().getParentFile().mkdirs();
        // The copy runs off the UI thread and updates the dialog from that thread. An IOException
        // closes the dialog, drops the partial file and clears busy.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    int nCnt = 0;
                    // Progress assumes available() reports the whole stream length, counted in 1
                    // KB steps. Example: 500 KB available gives nTotal 500, so after 250 chunks
                    // progress is 1000*250/500 = 500, half the bar.
                    int nTotal = myInput.available()/1024;
                    copyProgressDlg.setMax(1000);
                    OutputStream myOutput = new FileOutputStream(outFileName);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) > 0)
                    {
                        myOutput.write(buffer, 0, length);
                        copyProgressDlg.setProgress(1000*nCnt/nTotal);
                        nCnt++;
                    }
                    myOutput.flush();
                    myOutput.close();
                    myInput.close();
                    copyProgressDlg.dismiss();
                    // ProcessCompleted runs only after the output is closed, because it removes
                    // the DownloadManager entry whose file may be the source.
                    ProcessCompleted();
                }
                catch (IOException e)
                {
                    copyProgressDlg.dismiss();
                    // Partial output is deleted so IsMediaInstalled does not report a truncated
                    // file as installed.
                    new File(outFileName).delete();
                    ProcessCompleted();
                }
            }
        });
        thread.start();
    }

    /**
     * Opens the downloaded or cached file and hands it to InstallMediaFile. A missing file shows
     * the download-failed toast and ends the job.
     */
    private void CopyDownload(String fileName)
    {
        Log.d("MediaFiles", "Copy Media from Download...");
        try
        {
            InputStream myInput = new FileInputStream(fileName);
            InstallMediaFile(myInput);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            Toast.makeText(context, R.string.MSG_DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
            ProcessCompleted();
        }
    }

    /**
     * Copies the bundled asset for the current sooreh; an IOException from open is caught with
     * nothing else done.
     */
    public void CopyAssets()
    {
        Log.d("MediaFiles", "Copy Media from Assets...");
        InputStream myInput;
        try
        {
            String mp3File = AssetsMp3Name(sooreh);
            myInput = context.getAssets().open(mp3File);
            InstallMediaFile(myInput);
        }
        catch (IOException e) { }
    }

    /**
     * Fallback downloader: params[0] is the URL and params[1] the destination path. doInBackground
     * runs off the UI thread, while onPreExecute, onProgressUpdate and onPostExecute run on it and
     * drive a 0..100 progress dialog.
     */
    public class ATDownloadMedia extends AsyncTask<String, Integer, Integer>
    {
        private ProgressDialog progressDialog;
        private String title;
        private String message;

        private String destination;

        private int result;
        private String response;

        /**
         * Result codes returned by doInBackground; onPostExecute treats only RESULT_OK as success.
         */
        public static final int RESULT_OK = 0;
        public static final int RESULT_ERR = 1;
        public static final int RESULT_NO_INTERNET = 2;
        public static final int RESULT_CONNECTION_FAILED = 3;

        /**
         * Expected payload length in bytes, taken from the stream's 4-byte header.
         */
        private int fileSize;

        private final Context context;

        public ATDownloadMedia(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(100);
            progressDialog.show();

            result = RESULT_ERR;
            response = "";
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            progressDialog.dismiss();
            // On success the cached file is copied into place through CopyDownload, which ends the
            // job after its copy; otherwise the job ends here.
            if (result == RESULT_OK)
                CopyDownload(destination);
            else
            {
                Toast.makeText(context, context.getString(R.string.MSG_DOWNLOAD_FAILED), Toast.LENGTH_LONG).show();
                ProcessCompleted();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        /**
         * Any exception, such as a bad URL or a write failure, yields RESULT_ERR; no connected
         * network yields RESULT_NO_INTERNET without a connection attempt.
         */
        @Override
        protected Integer doInBackground(String... params)
        {
            int ret = RESULT_OK;
            response = "";
            result = RESULT_CONNECTION_FAILED;
            destination = params[1];
            if (!IsNetworkAvailable())
            {
                result = RESULT_NO_INTERNET;
                ret = RESULT_NO_INTERNET;
            }
            else
            {
                try
                {
                    URL url = new URL(params[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Content is read only when the host of the connection's URL equals the
                    // requested host.
                    if (IsValidPage(url, urlConnection))
                    {
                        // The request method is set after openConnection but before connect; the
                        // body is read from this connection, under its timeouts.
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(AppConstants.CONNECTION_TIMEOUT);
                        urlConnection.setReadTimeout(AppConstants.READ_TIMEOUT);
                        urlConnection.setUseCaches(false);
                        urlConnection.connect();
                        InputStream  input =  new BufferedInputStream(urlConnection.getInputStream());
                        OutputStream output = new FileOutputStream(destination);

                        fileSize= urlConnection.getContentLength();

//                        resource size read from 4 bytes header
                        fileSize = 0;
                        // The first four bytes hold the payload size, least significant byte
                        // first: the loop walks from index 3 down to 0, shifting left each time.
                        // Example: bytes 10 27 00 00 (hex) give 0x00002710 = 10000.
                        byte[] intBuffer = new byte[4];
                        if (input.read(intBuffer) == intBuffer.length)
                        {
                            for (int i = intBuffer.length - 1; i >= 0; i--)
                            {
                                fileSize <<= 8;
                                fileSize |= (0xFF & intBuffer[i]);
                            }
                            // The header bytes are kept in the output too, so the saved file is
                            // four bytes longer than fileSize.
                            output.write(intBuffer, 0, intBuffer.length);
                        }

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1)
                        {
                            total += count;
                            // Percent of the payload so far; total is a long, so total*100 cannot
                            // overflow an int. Example: 500,000 of 2,000,000 bytes gives 25. A
                            // header of 0 makes this division throw, and the catch turns that into
                            // RESULT_ERR.
                            publishProgress((int) (total * 100 / fileSize));
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();
                        // total counts only bytes after the header, so success needs exactly
                        // fileSize payload bytes; a shorter or longer body gives RESULT_ERR.
                        if (fileSize != total)
                            ret = RESULT_ERR;
                    }
                } catch (Exception ex)
                {
                    Log.d("MediaFiles", "Download Exception");
                    ret = RESULT_ERR;
                }
            }

            return ret;
        }

        /**
         * True only while the task's status is RUNNING, not while pending or finished.
         */
        public boolean IsBusy()
        {
            return this.getStatus() == Status.RUNNING;
        }

        private boolean IsValidPage(URL url, HttpURLConnection urlConnection)
        {
            return url.getHost().equals(urlConnection.getURL().getHost());
        }

        /**
         * True only when an active network exists and reports itself connected.
         */
        public boolean IsNetworkAvailable()
        {
           ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
           NetworkInfo networkInfo = cm.getActiveNetworkInfo();
           return networkInfo != null && networkInfo.isConnected();
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public int getResult()
        {
            return result;
        }

        public String getResponse()
        {
            return response;
        }
    }

    /**
     * Handles DownloadManager completion broadcasts while registered by StartDownloadMedia, and
     * unregisters itself once the matching request's row is found.
     */
    public BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (MediaFilesHelper.downloadCompleteIntentName.equals(action))
            {
                // Defaults to 0 when the broadcast carries no ID extra.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Only the broadcast for the request this helper enqueued, or found in progress,
                // is handled.
                if (downloadId == downloadID)
                {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadID);
                    Cursor cursor = downloadManager.query(query);
                    // Unregistering and dismissing happen only when the row is found; otherwise
                    // the receiver stays registered and the dialog stays up.
                    if ((cursor != null) && cursor.moveToFirst())
                    {
                        context.unregisterReceiver(downloadCompleteReceiver);
                        progressDialog.dismiss();

                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // A successful download is copied from its local file; any other final
                        // status shows the failure toast and ends the job.
                        if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex))
                        {
                            String fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            CopyDownload(fileName);
                        }
                        else
                        {
                            Toast.makeText(context, R.string.MSG_DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
                            ProcessCompleted();
                        }
                    }
                    if (cursor != null) cursor.close();
                }
            }
        }
    };
}

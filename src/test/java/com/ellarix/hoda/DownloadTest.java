/*
 * Robolectric tests of getting a sooreh's audio onto the device. It comes through the system
 * download manager, shadowed by Host.DownloadService so that queries filter by status and report
 * local files; through the app's own HTTP fetch when Host.RefusingDownloadManager makes every
 * enqueue throw; or from downloads finished earlier and audio bundled in assets. The Host rule
 * starts the server and sets the JVM's HTTP proxy before each test. Four tests reach the download
 * through askForSooreh106, which drives MainActivity to its confirm dialog. The tests then poll in
 * short Host.pass steps until the helper is idle or the recite button shows play.
 */
package com.ellarix.hoda;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellarix.hoda.data.QInfo;
import com.ellarix.hoda.helper.MediaFilesHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fixes a landscape 732 by 412 dp screen and native graphics, so layout and drawing run through
 * the real graphics code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    /**
     * Set by askForSooreh106; the tests that call it read the main screen's views and files
     * through it.
     */
    private MainActivity main;

    @Rule
    public final Host host = new Host();

    /**
     * Asks to recite sooreh 106, which has no audio, and answers yes to the download dialog.
     */
    private void askForSooreh106() throws Exception {
        // Stores page 602 before the activity is built, so it opens on that page; the one-second
        // pass lets its start-up timers run before the recite button is tapped.
        MainActivityTest.page(602).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pass(1000);
        main.findViewById(R.id.ibRecite).performClick();
        DialogDownloadConfirm dialog = (DialogDownloadConfirm) ShadowDialog.getLatestDialog();
        // The dialog's message must end with the trimmed size that QInfo lists for sooreh 106.
        assertTrue(((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString().endsWith(QInfo.getMediaSize(106).trim()));
        MainActivityTest.answer(R.id.llYesClose);
    }

    private void awaitInstall() throws Exception {
        File installed = new File(main.getFilesDir(), "106.mp3");
        // Waits up to 100 steps of 100 ms for the recite button's image to become the play
        // drawable.
        for (int i = 0; i < 100 && shadowOf(((ImageButton) main.findViewById(R.id.ibRecite)).getDrawable()).getCreatedFromResId() != R.drawable.play; i++)
            Host.pass(100);
        // Integer division makes this 300 * 1000 / 36 = 8333, times 36 = 299988, plus 4 = 299992
        // bytes.
        assertEquals(4 + 300 * 1000 / 36 * 36, installed.length());
    }

    /**
     * Records a finished download of the sooreh's audio into file, as an earlier session leaves it.
     */
    private static void finishedDownload(DownloadManager manager, int sooreh, File file) {
        // The URL and title are built from the sooreh number; marking the request successful makes
        // DownloadService's query report file as its local file name.
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://apps.vendor.example/Menshavi/" + sooreh + ".mp3"))
                .setTitle("Menshavi" + sooreh + ".mp3").setDestinationUri(Uri.fromFile(file)));
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private static void awaitIdle(MediaFilesHelper media) throws Exception {
        // Polls for at most 50 steps of 100 ms and then returns whether or not the helper is still
        // busy, so callers must assert afterwards.
        for (int i = 0; i < 50 && media.isBusy(); i++)
            Host.pass(100);
    }

    @Test
    @Config(shadows = Host.DownloadService.class)
    public void downloadManagerFetchesTheSoorehFromTheFoundMediaServerAndItIsInstalled() throws Exception {
        askForSooreh106();
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits until the app has enqueued a request; completeDownload then fetches it through the
        // proxy, broadcasts completion and returns the URL it found.
        for (int i = 0; i < 100 && shadowOf(manager).getRequestCount() == 0; i++)
            Host.pass(100);
        assertEquals("http://apps.vendor.example/Menshavi/106.mp3", Host.completeDownload(main));
        awaitInstall();
    }

    @Test
    @Config(shadows = Host.DownloadService.class)
    public void aDownloadAlreadyPendingForTheSoorehIsAwaitedAndInstalled() throws Exception {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://apps.vendor.example/Menshavi/105.mp3")).setTitle("Menshavi105.mp3"));
        // A 105 request is enqueued first, so the app has to pick the 106 one out of several.
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://apps.vendor.example/Menshavi/106.mp3")).setTitle("Menshavi106.mp3"));
        // Marked pending, the 106 request is a download still in progress when the app starts.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_PENDING);
        askForSooreh106();
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The app must register for the completion broadcast instead of enqueuing again, so the
        // count stays 2; completeDownload takes the last row, which is the 106 request.
        for (int i = 0; i < 100 && !shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(complete); i++)
            Host.pass(100);
        assertEquals(2, shadowOf(manager).getRequestCount());
        Host.completeDownload(main);
        awaitInstall();
    }

    @Test
    @Config(shadows = Host.RefusingDownloadManager.class)
    public void directDownloadWhenTheDownloadManagerRefuses() throws Exception {
        // Every enqueue throws, so the installed file can only come from the app's own HTTP
        // download.
        askForSooreh106();
        awaitInstall();
    }

    @Test
    @Config(shadows = Host.RefusingDownloadManager.class)
    public void aDirectDownloadFromAServerThatStallsFailsInsteadOfHanging() throws Exception {
        // Declares a 1000-byte body, sends six bytes, then holds the connection for six seconds
        // before closing.
        HttpServer stalling = Host.serve(exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[] {(byte) 0xe8, 3, 0, 0, 1, 2});
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaFilesHelper media = new MediaFilesHelper(activity);
        media.setMediaServer("http://apps.vendor.example");
        media.SetSooreh(106);
        media.StartDownloadMedia();
        // awaitIdle gives up after about five seconds, so the helper must abandon the stalled read
        // and report failure within that time rather than wait out the server.
        awaitIdle(media);
        stalling.stop(0);
        assertFalse(media.isBusy());
        assertEquals(activity.getString(R.string.MSG_DOWNLOAD_FAILED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = Host.DownloadService.class)
    public void noNetworkGivesAMessage() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // A null active network is what Tools.IsNetworkAvailable reads as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        askForSooreh106();
        assertEquals("Connect to internet and try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = Host.DownloadService.class)
    public void finishedDownloadsAndBundledAudioAreInstalledWithoutGoingOnline() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        File earlier = new File(activity.getCacheDir(), "earlier.mp3");
        Files.write(earlier.toPath(), new byte[4096]);
        // Only 112 gets a finished download, and its file holds 4096 zero bytes.
        finishedDownload(manager, 112, earlier);

        MediaFilesHelper media = new MediaFilesHelper(activity);
        media.SetSooreh(1);
        // 113 has no download at all, so it is not ready; 112's finished download is.
        assertFalse(media.IsDownloadReady(113));
        assertTrue(media.IsDownloadReady(112));
        media.MakeLibrary();
        awaitIdle(media);
        assertEquals(4096, new File(activity.getFilesDir(), "112.mp3").length());
        // Choosing sooreh 1 alone does not install it; it is copied from assets only after
        // IsDownloadReady(1) is asked below.
        assertFalse(new File(activity.getFilesDir(), "001.mp3").exists());

        assertTrue(media.IsDownloadReady(1));
        media.MakeLibrary();
        awaitIdle(media);
        assertEquals(activity.getAssets().open("mp3/001.mp3").available(), new File(activity.getFilesDir(), "001.mp3").length());
        // Neither install sent a usage report to the server.
        assertEquals(0, Host.server.usage.size());

        // With internal storage off, the same asset lands under Hoda/Menshavi on external storage.
        media.SetStoreInternal(false);
        media.MakeLibrary();
        awaitIdle(media);
        assertEquals(activity.getAssets().open("mp3/001.mp3").available(), new File(Environment.getExternalStorageDirectory(), "Hoda/Menshavi/001.mp3").length());
    }

    @Test
    @Config(shadows = Host.DownloadService.class)
    public void aMissingDownloadOrAFailedCopyIsReportedAndLeavesTheSoorehAbsent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        File earlier = new File(activity.getCacheDir(), "earlier.mp3");
        Files.write(earlier.toPath(), new byte[4096]);
        // 113's finished download points at a file that was never written.
        finishedDownload(manager, 113, new File(activity.getCacheDir(), "gone.mp3"));
        finishedDownload(manager, 112, earlier);
        MediaFilesHelper media = new MediaFilesHelper(activity);
        assertTrue(media.IsDownloadReady(113));
        media.MakeLibrary();
        // Checked without waiting: the missing file is reported at once and leaves the helper
        // idle.
        assertFalse(media.isBusy());
        assertEquals(activity.getString(R.string.MSG_DOWNLOAD_FAILED), ShadowToast.getTextOfLatestToast());

        File unwritable = new File(activity.getFilesDir(), "112.mp3");
        // A directory at 112's destination path makes the copy fail.
        assertTrue(unwritable.mkdir());
        assertTrue(media.IsDownloadReady(112));
        media.MakeLibrary();
        awaitIdle(media);
        assertFalse(media.isBusy());
        // The failed copy leaves 112 uninstalled.
        assertFalse(media.IsMediaInstalled(112));
    }
}

package com.ellarix.hoda;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManagerGlobal;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import vendor.VendorServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for the app under Robolectric: the device's Android ID, frames at the pace of
 * the clock, audio that answers for every source (and records what was opened), the download
 * service, and the vendor server stand-in reached through the JVM's HTTP proxy setting.
 */
public class Host extends ExternalResource {
    public static VendorServer server;
    public static final List<String> sounds = Collections.synchronizedList(new ArrayList<>());

    public static VendorServer setUp() throws IOException {
        return setUp(Paths.get("stubs/vendor/notifications.txt"));
    }

    public static VendorServer setUp(Path notifications) throws IOException {
        sounds.clear();
        // Fixed Android ID. The tests expect the device code as this ID in upper case.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c71b04e8d56");
        // Frame callbacks then follow the looper clock that pass and advance move.
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source.toString());
            // Every source reports a 600000 ms (10 minute) duration and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(600000, 0);
        });
        // Port 0 picks a free port.
        server = new VendorServer(0, notifications);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /**
     * Points the app's HTTP, in place of the vendor server stand-in, at a server that answers
     * every request through the given handler. The caller stops it.
     */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", handler);
        // Daemon threads, so a handler still sleeping cannot keep the JVM alive.
        other.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        other.start();
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        return other;
    }

    /**
     * Lets ms pass both for the app's real-time timers and for the main looper's clock.
     */
    public static void pass(long ms) throws Exception {
        // Steps of 20 ms, so a value that is not a multiple rounds up: 30 passes 40.
        for (long t = 0; t < ms; t += 20) {
            // Real sleep for timers on the wall clock, then one looper frame.
            Thread.sleep(20);
            frame();
        }
    }

    /**
     * Lets ms pass on the main looper's clock alone.
     */
    public static void advance(long ms) throws Exception {
        // No sleep: wall-clock timers do not move.
        for (long t = 0; t < ms; t += 20)
            frame();
    }

    /**
     * One frame: runs what is due, then does what the view root does when it draws a frame,
     * which Robolectric leaves out: tells each window's scroll listeners of a scroll, and moves
     * each view's smooth scroll on.
     */
    private static void frame() throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(root);
            // A root not attached to a window is skipped.
            if (info == null)
                continue;
            Field scrolled = info.getClass().getDeclaredField("mViewScrollChanged");
            scrolled.setAccessible(true);
            if (scrolled.getBoolean(info)) {
                // Clears the flag before dispatching, so each scroll is reported in one frame
                // only.
                scrolled.setBoolean(info, false);
                Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
                dispatch.setAccessible(true);
                dispatch.invoke(root.getViewTreeObserver());
            }
            // Walks the whole tree so every running scroller advances.
            computeScroll(root);
        }
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                computeScroll(((ViewGroup) view).getChildAt(i));
    }

    public static void tearDown() {
        // The proxy properties stay set after the server stops.
        server.stop();
    }

    @Override
    protected void before() throws Throwable {
        setUp();
    }

    @Override
    protected void after() {
        tearDown();
    }

    /**
     * Plays the download service for the last request: fetches its URI into a file, marks it
     * successful and announces that it is complete. Returns the URI.
     */
    public static String completeDownload(Context context) throws IOException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor requests = manager.query(new DownloadManager.Query());
        // The last row is the most recently enqueued request.
        requests.moveToLast();
        long id = requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // Named by the id, so two requests never share a file.
        File file = new File(context.getCacheDir(), "download" + id);
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The destination is set so DownloadService reports it as the local file.
        request.setDestinationUri(Uri.fromFile(file));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Carries the id, as the real completion broadcast does.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return shadowOf(request).getUri().toString();
    }

    /**
     * The download manager's queries as Android answers them, which Robolectric's shadow leaves
     * out: filtered by status, with the local file name of a finished download.
     */
    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Null when the query sets no status filter.
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            Cursor requests = super.query(query);
            MatrixCursor result = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME});
            for (boolean more = requests.moveToFirst(); more; more = requests.moveToNext()) {
                int status = requests.getInt(requests.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Status constants are single bits, so the AND tests whether the status is in the
                // filter.
                if (statuses != null && (statuses & status) == 0)
                    continue;
                // Only a successful download has a local file name.
                String file = status == DownloadManager.STATUS_SUCCESSFUL
                        ? Uri.parse(requests.getString(requests.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath() : null;
                result.addRow(new Object[] {requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID)),
                        requests.getString(requests.getColumnIndex(DownloadManager.COLUMN_TITLE)), status, file});
            }
            return result;
        }
    }

    /**
     * A download manager that refuses every request, as a disabled one does.
     */
    @Implements(DownloadManager.class)
    public static class RefusingDownloadManager extends DownloadService {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Android throws IllegalArgumentException on enqueue when its download manager is
            // disabled.
            throw new IllegalArgumentException("download manager disabled");
        }
    }
}

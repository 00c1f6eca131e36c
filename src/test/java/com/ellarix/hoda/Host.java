package com.ellarix.hoda;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import vendor.VendorServer;

/**
 * What the host does for the app under Robolectric: audio that answers for every source, and the
 * vendor server stand-in reached through the JVM's HTTP proxy setting.
 */
public class Host {
    public static VendorServer server;

    public static VendorServer setUp() throws IOException {
        return setUp(Paths.get("stubs/vendor/notifications.txt"));
    }

    public static VendorServer setUp(Path notifications) throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        server = new VendorServer(0, notifications);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    public static void tearDown() {
        server.stop();
    }
}

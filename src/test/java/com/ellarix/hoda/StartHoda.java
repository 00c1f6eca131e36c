/*
 * Runs the app's start under Robolectric: it calls Host.setUp, runs IntroActivity and calls
 * Host.pass(100) until the intro finishes, then starts MainActivity with the intent the intro
 * launched. After Host.pass(1000) it prints the page, sooreh and ayeh labels and the current
 * line's words, draws the window into a bitmap saved as a PNG, and ends with Host.tearDown.
 */
package com.ellarix.hoda;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the launcher activity as Android does, lets the intro's 5 s pass, then
 * prints what the reader shows and saves the screen as target/hoda-start.png. Run by the README's
 * start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHoda {

    @Test
    public void start() throws Exception {
        Host.setUp();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The loop stops only once the intro calls finish, and it never ends if the intro does
        // not.
        while (!intro.isFinishing())
            Host.pass(100);
        Intent next = shadowOf(intro).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.pass(1000);

        System.out.println("Page:   " + text(main, R.id.tvNumber));
        System.out.println("Sooreh: " + text(main, R.id.tvSoorehName));
        System.out.println("Ayeh:   " + text(main, R.id.tvAyehNumber));
        LinearLayout line = main.findViewById(R.id.llLine);
        StringBuilder words = new StringBuilder();
        // The first and last children of llLine are skipped and the rest are read from the end
        // backwards, so with 6 children indices 4, 3, 2 and 1 are joined.
        for (int i = line.getChildCount() - 2; i > 0; i--)
            words.append(((TextView) line.getChildAt(i)).getText().toString().trim()).append(' ');
        System.out.println("Line:   " + words.toString().trim());

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/hoda-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/hoda-start.png");
        Host.tearDown();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}

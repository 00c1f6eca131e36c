/*
 * Gives user feedback for key presses and the splash screen by vibrating and playing a short
 * sound, each controlled by its own setting in SettingsHelper. React is the single entry point.
 * The how code picks the vibration pattern and the sound clip separately, so some codes produce
 * only one of the two.
 */
package com.ellarix.hoda.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.ellarix.hoda.R;

public class Ambiance {
    public static final int KEY_SHORT   = 1;
    public static final int KEY_NORMAL  = 2;
    public static final int KEY_LONG    = 3;
    public static final int KEY_WRONG   = 4;
    public static final int SPLASH      = 5;

    public static void React(Context context, int how) {
        if( SettingsHelper.getInstance().isKeyVibration() )
            Vibrate(context,how);
        if( SettingsHelper.getInstance().isKeySound() )
            Sound(context,how);
    }

    private static void Vibrate(Context context, int how){
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Patterns follow Vibrator's wait, on, off layout in milliseconds, so {0, 30, 0} starts at
        // once and buzzes for 30 ms; KEY_WRONG and KEY_LONG share 60 ms, and SPLASH gets no
        // vibration.
        long[] pattern = null;
        switch (how){
            case KEY_WRONG:
                pattern = new long[] {0, 60, 0};
                break;
            case KEY_SHORT:
                pattern = new long[] {0, 10, 0};
                break;
            case KEY_NORMAL:
                pattern = new long[] {0, 30, 0};
                break;
            case KEY_LONG:
                pattern = new long[] {0, 60, 0};
                break;
        }
        if( pattern != null )
            v.vibrate(pattern, -1);
    }

    private static void Sound(Context context, int how){
        MediaPlayer mp = null;
        // KEY_SHORT gets no sound, and KEY_NORMAL and KEY_LONG share the same clip.
        switch (how){
            case KEY_NORMAL:
                mp  = MediaPlayer.create(context, R.raw.s1);
                break;
            case KEY_LONG:
                mp  = MediaPlayer.create(context, R.raw.s1);
                break;
            case KEY_WRONG:
                mp  = MediaPlayer.create(context, R.raw.wrong);
                break;
            case SPLASH:
                mp  = MediaPlayer.create(context, R.raw.start);
                break;
        }
        // MediaPlayer.create returns null when the player cannot be built, so this check also
        // covers a failed resource load.
        if( mp != null ) {
            // Each sound has its own player, released once it has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    }
}

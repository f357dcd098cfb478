/*
 * A lazily created singleton plays a raw resource once, each time through a fresh MediaPlayer that
 * releases itself when playback completes.
 */
package com.EvmeVan.util;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays short sounds from res/raw. */
public class SoundUtils {

    private static SoundUtils instance;

    public static synchronized SoundUtils getInstance() {
        if (instance == null) {
            instance = new SoundUtils();
        }
        return instance;
    }

    public void play(Context context, int rawResId) {
        // The application context keeps the player from holding on to a calling activity.
        MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), rawResId);
        // MediaPlayer.create returns null when the resource cannot be prepared, and the sound is
        // then skipped without error.
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        player.start();
    }
}

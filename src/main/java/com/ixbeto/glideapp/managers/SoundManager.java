/*
 * Plays the app's short sounds through one SoundPool of at most two streams, loaded once when the
 * singleton is first made; callers pass the app's own sound number, which is mapped to the pool's
 * sample id.
 */
package com.ixbeto.glideapp.managers;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.wristcam.R;

/**
 * The app's short sounds. Sound 2 is the message-received sound.
 */
public class SoundManager {
    private static SoundManager instance;
    private final SoundPool soundPool;
    /**
     * Maps the app's sound number to the SoundPool sample id; SparseIntArray.get gives 0 for a
     * number that was never put.
     */
    private final SparseIntArray sounds = new SparseIntArray();

    private SoundManager() {
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        sounds.put(2, soundPool.load(GlideApplication.appContext, R.raw.user_gets_message, 1));
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void playSound(int soundId, float volume, int priority) {
        int loaded = sounds.get(soundId);
        // A result of 0 means the number was never mapped, so an unknown sound number is ignored
        // without error.
        if (loaded != 0) {
            // Same volume on the left and right channels, no looping (0) and normal rate (1f).
            soundPool.play(loaded, volume, volume, priority, 0, 1f);
        }
    }
}

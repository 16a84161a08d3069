package uk.co.welvavel.pm_android;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's AudioTrack as a device's plays it: a blocking write of float samples takes as long as
 * they sound at 44.1 kHz, and timestamps report the frames played by now. Robolectric's own shadow
 * leaves float writes and timestamps to no-ops, which would let the player's thread run unpaced.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    private long framesPlayed;

    @Implementation
    protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
        if (blocking) {
            try { Thread.sleep(size * 1000L / 44100); } catch (InterruptedException e) { return 0; }
        }
        framesPlayed += size;
        return size;
    }

    @Implementation
    protected int native_get_timestamp(long[] positionAndTime) {
        positionAndTime[0] = framesPlayed;
        positionAndTime[1] = System.nanoTime();
        return 0;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() { return (int) framesPlayed; }
}

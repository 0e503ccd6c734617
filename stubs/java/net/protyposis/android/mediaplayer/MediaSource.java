package net.protyposis.android.mediaplayer;

import java.io.IOException;

/**
 * Stand-in for MediaPlayer-Extended's media source (not served): something the platform player
 * can read.
 */
public interface MediaSource {
    void applyTo(android.media.MediaPlayer player) throws IOException;
}

package net.protyposis.android.mediaplayer;

import android.view.Surface;

import java.io.IOException;

/**
 * Stand-in for MediaPlayer-Extended (not served). It hands every call on to the platform's
 * android.media.MediaPlayer; both seek modes that the app uses go to the exact frame.
 */
public class MediaPlayer {

    public enum SeekMode {
        EXACT, PRECISE
    }

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private int seekMode = android.media.MediaPlayer.SEEK_PREVIOUS_SYNC;

    public void setDataSource(MediaSource source) throws IOException {
        source.applyTo(player);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void prepare() throws IOException {
        player.prepare();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    /**
     * The mode argument is ignored in this stub: each call switches to closest-frame seeking,
     * while MediaPlayer-Extended keeps the mode it is given. Until this is called, seeks go to the
     * previous sync frame.
     */
    public void setSeekMode(SeekMode mode) {
        seekMode = android.media.MediaPlayer.SEEK_CLOSEST;
    }

    public void seekTo(int msec) {
        player.seekTo(msec, seekMode);
    }

    public void release() {
        player.release();
    }
}

package net.protyposis.android.mediaplayer;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for MediaPlayer-Extended's file source (not served): a local media file.
 */
public class FileSource implements MediaSource {

    private final File file;

    public FileSource(File file) {
        this.file = file;
    }

    @Override
    public void applyTo(android.media.MediaPlayer player) throws IOException {
        player.setDataSource(file.getPath());
    }
}

package com.quatatro.nayan.VideoUtils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An H.264 encoder fed through its input Surface that always holds the last spanSeconds of
 * encoded video. saveVideo writes what it holds, from a key frame on, into an mp4 with the given
 * location. The encoder's output is drained on its own thread.
 */
public class EyseEncoder {

    public interface Callback {
        /**
         * Called once per saveVideo: 0 when the file was written, 1 when it was not.
         */
        void fileSaveComplete(int status);

        /**
         * The buffered video's length, in microseconds.
         */
        void bufferStatus(long durationUsec);
    }

    private static final String MIME_TYPE = "video/avc";
    private static final int MSG_FRAME_AVAILABLE_SOON = 1, MSG_SAVE_VIDEO = 2, MSG_SHUTDOWN = 3;

    private final MediaCodec codec;
    private final Surface inputSurface;
    private final HandlerThread thread;
    private final Handler handler;
    private final PacketBuffer packets;
    private final Callback callback;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaFormat encodedFormat;

    /**
     * Throws when the codec rejects the size or rate, so that the caller can try another.
     */
    public EyseEncoder(Context context, int width, int height, int bitRate, int frameRate, int spanSeconds, Callback callback) throws IOException {
        this.callback = callback;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
        inputSurface = codec.createInputSurface();
        codec.start();
        packets = new PacketBuffer(bitRate, frameRate, spanSeconds);
        thread = new HandlerThread("EyseEncoder");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FRAME_AVAILABLE_SOON:
                        drain();
                        break;
                    case MSG_SAVE_VIDEO:
                        drain();
                        Object[] request = (Object[]) msg.obj;
                        EyseEncoder.this.callback.fileSaveComplete(save((File) request[0], (Double) request[1], (Double) request[2]));
                        break;
                    case MSG_SHUTDOWN:
                        getLooper().quit();
                        break;
                }
            }
        };
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * A frame is about to be submitted; the encoder's finished output is collected.
     */
    public void frameAvailableSoon() {
        handler.sendEmptyMessage(MSG_FRAME_AVAILABLE_SOON);
    }

    public void saveVideo(File outputFile, double lat, double lon) {
        handler.obtainMessage(MSG_SAVE_VIDEO, new Object[]{outputFile, lat, lon}).sendToTarget();
    }

    /**
     * Stops the encoder thread, waiting for a save in progress, and frees the codec.
     */
    public void shutdown() {
        handler.sendEmptyMessage(MSG_SHUTDOWN);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        codec.stop();
        codec.release();
        inputSurface.release();
    }

    private void drain() {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                encodedFormat = codec.getOutputFormat();
            } else if (index >= 0) {
                // Codec config data reaches the muxer through encodedFormat instead.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    data.position(info.offset).limit(info.offset + info.size);
                    packets.add(data, info.flags, info.presentationTimeUs);
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
        callback.bufferStatus(packets.durationUsec());
    }

    private int save(File outputFile, double lat, double lon) {
        int first = packets.firstKeyFrame();
        if (encodedFormat == null || first < 0) return 1;
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setLocation((float) lat, (float) lon);
            int track = muxer.addTrack(encodedFormat);
            muxer.start();
            MediaCodec.BufferInfo packetInfo = new MediaCodec.BufferInfo();
            for (int i = first; i < packets.count(); i++) {
                ByteBuffer data = packets.get(i, packetInfo);
                muxer.writeSampleData(track, data, packetInfo);
            }
            muxer.stop();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            outputFile.delete();
            return 1;
        } finally {
            if (muxer != null) muxer.release();
        }
    }

    /**
     * Encoded packets in arrival order, in one byte ring. The oldest are dropped when a new packet
     * needs room or lies more than the span past them.
     */
    static class PacketBuffer {
        private final byte[] data;
        private final int[] offsets, sizes, flags;
        private final long[] times;
        private final long spanUsec;
        private int writeOffset, usedBytes, oldest, count;

        PacketBuffer(int bitRate, int frameRate, int spanSeconds) {
            // Twice the nominal need, as key frames and scene changes run over the mean bit rate.
            data = new byte[(int) Math.min(Integer.MAX_VALUE - 8, (long) bitRate / 8 * spanSeconds * 2)];
            int capacity = Math.max(1, frameRate) * spanSeconds * 2;
            offsets = new int[capacity];
            sizes = new int[capacity];
            flags = new int[capacity];
            times = new long[capacity];
            spanUsec = spanSeconds * 1000000L;
        }

        void add(ByteBuffer packet, int packetFlags, long timeUsec) {
            int size = packet.remaining();
            if (size > data.length) return;
            while (count > 0 && (count == sizes.length || data.length - usedBytes < size || timeUsec - times[oldest] > spanUsec)) {
                usedBytes -= sizes[oldest];
                oldest = (oldest + 1) % sizes.length;
                count--;
            }
            int first = Math.min(size, data.length - writeOffset);
            packet.get(data, writeOffset, first);
            packet.get(data, 0, size - first);
            int slot = (oldest + count) % sizes.length;
            offsets[slot] = writeOffset;
            sizes[slot] = size;
            flags[slot] = packetFlags;
            times[slot] = timeUsec;
            writeOffset = (writeOffset + size) % data.length;
            usedBytes += size;
            count++;
        }

        int count() {
            return count;
        }

        long durationUsec() {
            return count < 2 ? 0 : times[(oldest + count - 1) % sizes.length] - times[oldest];
        }

        int firstKeyFrame() {
            for (int i = 0; i < count; i++) {
                if ((flags[(oldest + i) % sizes.length] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) return i;
            }
            return -1;
        }

        /**
         * A copy of the index-th oldest packet, with its size, time and flags in packetInfo.
         */
        ByteBuffer get(int index, MediaCodec.BufferInfo packetInfo) {
            int slot = (oldest + index) % sizes.length;
            ByteBuffer packet = ByteBuffer.allocate(sizes[slot]);
            int first = Math.min(sizes[slot], data.length - offsets[slot]);
            packet.put(data, offsets[slot], first);
            packet.put(data, 0, sizes[slot] - first);
            packet.flip();
            packetInfo.set(0, sizes[slot], times[slot], flags[slot]);
            return packet;
        }
    }
}

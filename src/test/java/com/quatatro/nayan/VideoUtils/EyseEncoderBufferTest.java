package com.quatatro.nayan.VideoUtils;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class EyseEncoderBufferTest {

    private static ByteBuffer packet(int size, int value) {
        byte[] bytes = new byte[size];
        java.util.Arrays.fill(bytes, (byte) value);
        return ByteBuffer.wrap(bytes);
    }

    @Test
    public void theBufferKeepsOnlyTheLastSpanAndSavesFromAKeyFrame() {
        // 8000 bit/s for 2 s: a 4000-byte ring; 1 frame/s: room for 4 packets.
        EyseEncoder.PacketBuffer buffer = new EyseEncoder.PacketBuffer(8000, 1, 2);
        buffer.add(packet(900, 1), MediaCodec.BUFFER_FLAG_KEY_FRAME, 0);
        buffer.add(packet(900, 2), 0, 1000000);
        buffer.add(packet(900, 3), MediaCodec.BUFFER_FLAG_KEY_FRAME, 2000000);
        assertEquals(3, buffer.count());
        assertEquals(2000000, buffer.durationUsec());
        // 2.5 s past the first packet: it falls out of the span.
        buffer.add(packet(900, 4), 0, 2500000);
        assertEquals(3, buffer.count());
        assertEquals(1500000, buffer.durationUsec());
        assertEquals(1, buffer.firstKeyFrame());

        // A large packet wraps around the ring's end and drops the oldest for room.
        buffer.add(packet(2000, 5), 0, 2600000);
        assertEquals(3, buffer.count());
        assertEquals(0, buffer.firstKeyFrame());
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer last = buffer.get(2, info);
        assertEquals(2000, info.size);
        assertEquals(2600000, info.presentationTimeUs);
        while (last.hasRemaining()) assertEquals(5, last.get());
        buffer.get(0, info);
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, info.flags);
    }
}

package com.quatatro.nayan.VideoUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A rectangle that fills the current viewport, drawn with a texture program.
 */
public class FullFrameRect {

    private static final FloatBuffer VERTICES = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEXTURE_COORDS = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(VERTICES, TEXTURE_COORDS, 4, textureId, texMatrix);
    }

    /**
     * With doEglCleanup the GL program is deleted, which needs its context current; without it the
     * program goes with its context.
     */
    public void release(boolean doEglCleanup) {
        if (program != null && doEglCleanup) program.release();
        program = null;
    }
}

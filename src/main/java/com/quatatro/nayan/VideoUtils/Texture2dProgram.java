/*
 * Compiles and links one shader program that draws an external OES texture onto whatever vertices
 * it is given. The constructor builds the program and caches its uniform and attribute locations.
 * createTextureObject makes a texture to receive frames, and draw binds that texture with a
 * transform matrix and renders a triangle strip. Each GL call acts on the context current on the
 * calling thread, so construction, draw and release must run where the same context is current.
 */
package com.quatatro.nayan.VideoUtils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The GL program that draws a texture. TEXTURE_EXT samples the camera's external (OES) texture
 * through the SurfaceTexture's transform matrix.
 */
public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_EXT
    }

    /**
     * The matrix maps each plain 0..1 texture coordinate to where the image lies in the buffer,
     * which covers flips and crops.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * The extension directive must come before any use of samplerExternalOES, or the shader fails
     * to compile.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private int program;
    private final int texMatrixLocation, positionLocation, textureCoordLocation;

    public Texture2dProgram(ProgramType programType) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_EXT));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link throws with GL's log, so a built object always holds a linked program.
        if (linked[0] != GLES20.GL_TRUE) throw new RuntimeException("Program link failed: " + GLES20.glGetProgramInfoLog(program));
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) throw new RuntimeException("Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // The new texture is left bound to the external target when this returns.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures accept only CLAMP_TO_EDGE wrapping and have no mipmaps, so only the
        // LINEAR or NEAREST filters apply.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Draws a triangle strip of vertexCount two-component vertices with their texture coordinates.
     */
    void draw(FloatBuffer vertices, FloatBuffer textureCoords, int vertexCount, int textureId, float[] texMatrix) {
        GLES20.glUseProgram(program);
        // sTexture is not set in this code, so it keeps its default of 0 and samples texture unit
        // 0, the unit activated here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // A stride of 8 is two floats of four bytes each; FullFrameRect's eight floats make four
        // corner vertices.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        // The attributes, texture and program are unbound after drawing, so later GL work does not
        // inherit them.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    void release() {
        GLES20.glDeleteProgram(program);
        // -1 marks the program as deleted.
        program = -1;
    }
}

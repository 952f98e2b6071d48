/*
 * Holds the GL objects for drawing a texture into an offscreen RGBA target the size of the frame
 * and reading it back. init makes the texture-backed framebuffer, compiles and links a
 * pass-through program, fills the full-screen quad buffers and allocates two pixel-pack buffers;
 * release deletes them again. handles maps "program" and the shader's attribute and uniform names
 * to their GL ids. Both methods need a current GL ES 3 context on the calling thread, such as the
 * one GlRenderer makes, and release belongs after init.
 */
package com.netease.LSMediaCapture.video.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * What FrameObserver draws a returned texture with and reads it back through: a framebuffer with
 * an RGBA texture of the frame's size, a program that copies a 2D texture, its quad, and two
 * pixel-pack buffers used in turn.
 */
public final class EglPboHelper {
    /**
     * Passes each vertex position through unchanged and hands its texture coordinate on to the
     * fragment stage.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";
    /**
     * Samples the bound 2D texture at the interpolated coordinate, so the target gets a plain copy
     * of it.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    public int width;
    public int height;
    public byte[] pixels;
    public int frameBuffer;
    public final Map<String, Integer> handles = new HashMap<>();
    public FloatBuffer vertexBuffer;
    public FloatBuffer textureBuffer;
    public boolean usePbo = true;
    public int pboIndex;
    public final int[] pboIds = new int[2];
    private final int[] frameTexture = new int[1];

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = null;

        GLES20.glGenTextures(1, frameTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        // Null data only reserves storage for width by height RGBA pixels, which the framebuffer
        // then renders into.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The texture is unbound again so that later texture calls on this context do not change
        // it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        // From here on, anything drawn while frameBuffer is bound lands in frameTexture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        handles.put("program", program);
        handles.put("position", GLES20.glGetAttribLocation(program, "position"));
        handles.put("inputTextureCoordinate", GLES20.glGetAttribLocation(program, "inputTextureCoordinate"));
        handles.put("inputImageTexture", GLES20.glGetUniformLocation(program, "inputImageTexture"));
        // The four corners of clip space in triangle-strip order: bottom-left, bottom-right,
        // top-left, top-right.
        vertexBuffer = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
        // Texture coordinates for the same corners, so the whole texture covers the whole target
        // without any flip.
        textureBuffer = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

        GLES30.glGenBuffers(2, pboIds, 0);
        for (int pbo : pboIds) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo);
            // Each buffer gets room for one frame at 4 bytes per pixel, for example 640 by 480
            // gives 1,228,800 bytes. Null data only reserves that room, and STREAM_READ marks the
            // buffer for reads back to the CPU.
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, width * height * 4, null, GLES30.GL_STREAM_READ);
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        // Readback starts with the first of the two buffers; pboIndex picks the one to use next.
        pboIndex = 0;
    }

    public void release() {
        GLES30.glDeleteBuffers(2, pboIds, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
        GLES20.glDeleteTextures(1, frameTexture, 0);
        // The program id is taken out of the map before the clear so it can still be deleted; a
        // release without an init finds no program and skips the delete.
        Integer program = handles.remove("program");
        if (program != null) {
            GLES20.glDeleteProgram(program);
        }
        handles.clear();
        pixels = null;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floats(float... values) {
        // GL reads vertex data from native memory, so the buffer is direct and in the platform's
        // byte order at 4 bytes per float, and position 0 lets a draw read from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}

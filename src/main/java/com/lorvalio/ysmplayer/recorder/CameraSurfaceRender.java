/*
 * Renders a camera frame from an external OES texture as a full-viewport quad, with an optional
 * mask bitmap blended on top by its alpha. setup or surfaceCreated must run first with a GL
 * context current to build the program and textures, and drawFrame then draws in that same
 * context. resetMaskBitmap may be called from another thread: it only stores the bitmap under the
 * object's lock. drawFrame uploads it to texture 1 on the GL thread before drawing. The surface
 * size comes from setup or surfaceSizeChanged and sets the viewport.
 */
package com.lorvalio.ysmplayer.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's SurfaceTexture (texture 0, external OES) over the whole surface, with the
 * mask bitmap (texture 1) blended on top by its alpha. Runs on a GL thread; a new mask is uploaded
 * at the next draw.
 */
public class CameraSurfaceRender {
    private static final String TAG = "CameraSurfaceRender";
    /**
     * Camera coordinates go through the SurfaceTexture transform; mask coordinates skip it and
     * flip vertically, so a bitmap uploaded top row first shows upright.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vMaskCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "  vMaskCoord = vec2(aTextureCoord.x, 1.0 - aTextureCoord.y);\n" +
            "}\n";
    /**
     * mix uses the mask's alpha: 0 shows the camera, 1 shows the mask and 0.5 gives an even blend;
     * uHasMask above 0.5 turns the overlay on.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vMaskCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform sampler2D sMask;\n" +
            "uniform float uHasMask;\n" +
            "void main() {\n" +
            "  vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "  if (uHasMask > 0.5) {\n" +
            "    vec4 mask = texture2D(sMask, vMaskCoord);\n" +
            "    color = mix(color, mask, mask.a);\n" +
            "  }\n" +
            "  gl_FragColor = color;\n" +
            "}\n";
    /**
     * Four vertices of x, y, s, t in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right, 16 bytes per vertex.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f};

    /**
     * Filled from the SurfaceTexture on each draw.
     */
    private final float[] stMatrix = new float[16];
    private final FloatBuffer quad;
    /**
     * Index 0 is the camera texture and index 1 the mask.
     */
    private int[] textureIds = new int[2];
    private int program = 0;
    private int width = 0;
    private int height = 0;
    /**
     * pendingMask and maskChanged are written by resetMaskBitmap on any thread and read by
     * drawFrame, both under this object's lock.
     */
    private Bitmap pendingMask = null;
    private boolean maskChanged = false;
    /**
     * Touched only in drawFrame; decides whether the shader samples the mask.
     */
    private boolean hasMask = false;

    public CameraSurfaceRender() {
        // GL reads client vertex data from a direct buffer in native byte order.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    public void surfaceCreated(Bitmap maskBitmap, int width, int height) {
        setup(null, maskBitmap, width, height);
    }

    /** As surfaceCreated, drawing textures made in a shared context when textures is not null. */
    void setup(int[] textures, Bitmap maskBitmap, int width, int height) {
        // Needs a current GL context; the program and any textures made here belong to it.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Shared textures are used as given, with no parameters set here.
        if (textures != null) {
            textureIds = textures;
        } else {
            // Texture 0 gets linear filtering and edge clamping for the camera; texture 1 is set
            // up when a mask is uploaded.
            GLES20.glGenTextures(2, textureIds, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        surfaceSizeChanged(width, height);
        // Queues the mask for upload at the first draw.
        resetMaskBitmap(maskBitmap);
    }

    public int getTextureId(int index) {
        return textureIds[index];
    }

    public int[] getTextureIds() {
        return textureIds;
    }

    public synchronized void resetMaskBitmap(Bitmap maskBitmap) {
        pendingMask = maskBitmap;
        maskChanged = true;
    }

    public void surfaceSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void drawFrame(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            if (maskChanged) {
                maskChanged = false;
                // A null or recycled bitmap turns the overlay off, and the old texture content
                // then goes unused.
                hasMask = pendingMask != null && !pendingMask.isRecycled();
                if (hasMask) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    // Done under the lock so resetMaskBitmap cannot swap pendingMask during the
                    // upload.
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pendingMask, 0);
                }
            }
        }
        // Reads the transform for the frame the SurfaceTexture holds now.
        surfaceTexture.getTransformMatrix(stMatrix);
        GLES20.glViewport(0, 0, width, height);
        // Clears to opaque black before the quad covers the full viewport.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
        // Uniform and attribute locations are looked up on every draw.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sMask"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uHasMask"), hasMask ? 1f : 0f);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // Positions start at float 0 and texture coordinates at float 2, both read with a 16-byte
        // stride from the same buffer.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(textureCoord);
        // The four-vertex strip forms two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is only logged; the shader id is returned and attached either way.
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}

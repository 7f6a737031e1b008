/*
 * Draws I420 frames with OpenGL ES 2.0, rendering only when asked. queueFrame stores the newest
 * frame under frameLock from any thread and requests a draw. onDrawFrame takes that frame, uploads
 * Y, U and V into three luminance textures, and the shader turns them into RGB. The last uploaded
 * frame is drawn again on later draws until another arrives or clearView drops it, and only new
 * uploads count toward the frame rate.
 */
package com.lorvalio.ysmplayer.player;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view that draws the latest queued I420 frame, fitted into the view with black bars, and
 * counts the frames it draws per second.
 */
public class VideoStreamsView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static final String TAG = "VideoStreamsView";

	/** The stream a frame belongs to; the players show the remote one. */
	public enum Endpoint {
		REMOTE
	}

	/**
	 * Positions are already in clip space and pass through unchanged; texture coordinates go on to
	 * the fragment shader.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec2 in_pos;\n" +
			"attribute vec2 in_tc;\n" +
			"varying vec2 interp_tc;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(in_pos, 0.0, 1.0);\n" +
			"  interp_tc = in_tc;\n" +
			"}\n";
	/**
	 * Each plane is read from a one-channel texture; chroma is centered by subtracting 0.5 and
	 * mixed into RGB with fixed coefficients.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 interp_tc;\n" +
			"uniform sampler2D y_tex;\n" +
			"uniform sampler2D u_tex;\n" +
			"uniform sampler2D v_tex;\n" +
			"void main() {\n" +
			"  float y = texture2D(y_tex, interp_tc).r;\n" +
			"  float u = texture2D(u_tex, interp_tc).r - 0.5;\n" +
			"  float v = texture2D(v_tex, interp_tc).r - 0.5;\n" +
			"  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1.0);\n" +
			"}\n";

	private final Object frameLock = new Object();
	/**
	 * pendingFrame is the newest frame not yet uploaded, shownFrame the one in the textures; both
	 * change under frameLock.
	 */
	private VideoRenderer.I420Frame pendingFrame = null;
	private VideoRenderer.I420Frame shownFrame = null;
	/**
	 * Set by setSize; 0 makes onDrawFrame use each frame's own size.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int program = 0;
	/**
	 * Texture names for Y, U and V, bound to units 0, 1 and 2.
	 */
	private final int[] textures = new int[3];

	private int framesDrawn = 0;
	private long fpsStartTime = 0;
	private int lastFps = 0;

	public VideoStreamsView(Context context, Point screenSize) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(screenSize.x, screenSize.y));
		setEGLContextClientVersion(2);
		setRenderer(this);
		// Draws happen only on requestRender, from queueFrame or clearView.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Frames uploaded per second over the last period of at least one second; the value is kept
	 * when frames stop arriving.
	 */
	public int getLastFps() {
		return lastFps;
	}

	/** Drops the frame shown, so the view turns black. */
	public void clearView() {
		// With both frames gone, onDrawFrame draws only the black clear.
		synchronized (frameLock) {
			pendingFrame = null;
			shownFrame = null;
		}
		requestRender();
	}

	public void setScreenSize(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	/** Size of the frames to come; runs on the render thread (queueEvent). */
	public void setSize(Endpoint endpoint, int width, int height) {
		// A size of 0 makes onDrawFrame fall back to the frame's own size.
		frameWidth = width;
		frameHeight = height;
	}

	/** Shows the frame at the next draw; a frame still waiting is replaced. Null is ignored. */
	public void queueFrame(Endpoint endpoint, VideoRenderer.I420Frame frame) {
		if (frame == null) {
			return;
		}
		synchronized (frameLock) {
			// A frame not yet uploaded is replaced, so a slow renderer shows the newest frame
			// instead of falling behind.
			pendingFrame = frame;
		}
		requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs again whenever the GL context is recreated, building the program and textures anew.
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		GLES20.glUseProgram(program);
		// Each sampler reads the texture unit of its own index, which uploadFrame binds.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex"), 1);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "v_tex"), 2);
		GLES20.glGenTextures(3, textures, 0);
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// OpenGL ES 2.0 needs edge clamping and no mipmaps for the non-power-of-two sizes that
			// frames have.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Rows are tightly packed at any width, such as a 181-byte chroma row, which the default
		// 4-byte row alignment would misread.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		VideoRenderer.I420Frame frame;
		synchronized (frameLock) {
			if (pendingFrame != null) {
				shownFrame = pendingFrame;
				pendingFrame = null;
				// Uploading under frameLock keeps queueFrame from handing over a new frame
				// mid-upload; the GL calls run on this render thread.
				uploadFrame(shownFrame);
				countFrame();
			}
			frame = shownFrame;
		}
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Before a frame or a surface size exists, only the black clear is shown.
		if (frame == null || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		int w = frameWidth > 0 ? frameWidth : frame.width;
		int h = frameHeight > 0 ? frameHeight : frame.height;
		// Fit: the axis with room left is shrunk, e.g. 640x480 in a 1080x1920 view fills the width.
		float sx = 1f;
		float sy = 1f;
		if ((float) w / h > (float) viewWidth / viewHeight) {
			// For 640x480 in a 1080x1920 view: (1080*480/640)/1920 = 810/1920, about 0.42 of the
			// height, centered.
			sy = ((float) viewWidth * h / w) / viewHeight;
		} else {
			// Frame narrower than the view: full height with the width scaled; e.g. 480x640 in
			// 1920x1080 gives (1080*480/640)/1920, about 0.42.
			sx = ((float) viewHeight * w / h) / viewWidth;
		}
		// The texture is stride wide, so the right texture edge sits at width/stride to crop the
		// padding; e.g. width 640 with stride 704 gives 0.909.
		float tx = (float) frame.width / frame.yuvStrides[0];
		// Strip corners go top-left, bottom-left, top-right, bottom-right; texture row 0 is the
		// first uploaded row, so the image's top lands at the top.
		draw(new float[]{-sx, sy, -sx, -sy, sx, sy, sx, -sy}, new float[]{0f, 0f, 0f, 1f, tx, 0f, tx, 1f});
	}

	private void uploadFrame(VideoRenderer.I420Frame frame) {
		for (int i = 0; i < 3; i++) {
			// Chroma planes have half the rows; their width comes from their own stride.
			int height = i == 0 ? frame.height : frame.height / 2;
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			ByteBuffer plane = frame.yuvPlanes[i];
			// The upload reads from the buffer's position, so it is rewound in case the plane was
			// read before.
			plane.position(0);
			// GL_LUMINANCE puts the one byte per texel in each color channel, which is why the
			// shader reads .r.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frame.yuvStrides[i], height, 0,
					GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
		}
	}

	private void draw(float[] positions, float[] texCoords) {
		int pos = GLES20.glGetAttribLocation(program, "in_pos");
		int tc = GLES20.glGetAttribLocation(program, "in_tc");
		GLES20.glEnableVertexAttribArray(pos);
		// Vertex arrays from the client must be direct buffers in native order, which floatBuffer
		// builds.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(positions));
		GLES20.glEnableVertexAttribArray(tc);
		GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(texCoords));
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void countFrame() {
		long now = System.currentTimeMillis();
		// The first frame only starts the clock.
		if (fpsStartTime == 0) {
			fpsStartTime = now;
		}
		framesDrawn++;
		// E.g. 31 frames over 1033 ms gives 31*1000/1033 = 30; the count and start time then
		// restart.
		if (now - fpsStartTime >= 1000) {
			lastFps = (int) (framesDrawn * 1000 / (now - fpsStartTime));
			framesDrawn = 0;
			fpsStartTime = now;
		}
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A failed compile is logged with the compiler's message, and the shader is still
		// returned.
		if (compiled[0] == 0) {
			Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}

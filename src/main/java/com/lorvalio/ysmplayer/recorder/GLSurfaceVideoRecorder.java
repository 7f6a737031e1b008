/*
 * Shows the camera preview through an OpenGL texture on a GLSurfaceView and, while recording,
 * passes each drawn frame to a surface-based AVC encoder, whose encoded frames and SPS/PPS go on
 * to a compressed-data receiver. The camera writes into a SurfaceTexture held by
 * SurfaceTextureManager. Each new frame bumps a counter and requests a render, and onDrawFrame on
 * the GL thread draws it and, once the receiver is ready, throttles by timebase and calls
 * encodeFrame. initVideoRecorder must run before setCameraResolution, setBandwidth, setCameraFps,
 * stopRecording and destroyVideoRecorder, since they dereference mEncoder. If the surface does not
 * exist yet, preview and recording are only flagged, and onSurfaceCreated starts them later. A
 * timer posts a status message when no camera frames arrive.
 */
package com.lorvalio.ysmplayer.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceVideoRecorder implements IFlyVideoRecorderController,
		EncodedFrameListener, GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback {

	private static String TAG = "com.lorvalio.ysmplayer.recorder.GLSurfaceVideoRecorder";
	
	private IFlyMediaCompressedDataReceiver compressedDataReceiver = null;
	private Handler messageHandler = null; 
	
	protected int cameraId = -1;
	/**
	 * Preview rates are kept in thousandths of a frame per second, the unit Camera.Parameters uses
	 * for fps ranges, so 15000 means 15 fps.
	 */
	protected int cameraMaxFps = 15000;
	protected int cameraZoomMax = 0;
	protected int cameraCurrentZoom = 0;
	
	protected int cameraPreviewWidth = 0;
	protected int cameraPreviewHeight = 0;
	
	protected boolean wildScreenMode = false;
	protected boolean requestSnapshot = false;
	
	protected int screenRotation = 0;
	protected int cameraRotation = 0;

	private boolean useFixedOutputVideoSize = false;
	private int fixedOutputVideoWidth = 0;
	private int fixedOutputVideoHeight = 0;
	
	protected boolean previewRunning = false;
	protected boolean encoderRunning = false;
	
	protected Bitmap maskBitmap;
	
	private Camera mCamera;
	
	private SurfaceTextureManager mStManager;
	private AvcSurfaceEncoder mEncoder;
	private AvcDecoderCapture mCapture;
	
	protected int mDisplayWidth;
	protected int mDisplayHeight;
	
	protected int mTargetWidth;
	protected int mTargetHeight;
	
	protected long firstFrameTime = -1;
	protected int lastFrameInTU = -1;
	/**
	 * Frame slot length in milliseconds, slightly shorter than one frame at the target rate. The
	 * division is integer before the float store, so the default is 1000000 / 16000 = 62.5,
	 * truncated to 62.
	 */
	protected float timebase = 1000000 / (cameraMaxFps + 1000);
	
	/**
	 * Incremented for every camera frame and reset to zero by each no-frame timer check.
	 */
	protected long totalFrameCount = 0;
	/**
	 * Also used as the measuring window for the camera FPS log in SurfaceTextureManager.
	 */
	private static final int maxNoFrameTime = 3000; //msec
	private Timer checkNoFrameTimer = null;
	
	/**
	 * Sized to four bytes per target pixel in prepareSurfaceTexture.
	 */
	protected ByteBuffer snapshotBuffer;
	
	private GLSurfaceView surfaceView; 

	public GLSurfaceVideoRecorder(final Handler handler, final IFlyMediaDataReceiver receiver, GLSurfaceView surfaceView) {
		messageHandler = handler;
		// The cast throws ClassCastException unless the receiver also implements
		// IFlyMediaCompressedDataReceiver.
		compressedDataReceiver = (IFlyMediaCompressedDataReceiver)receiver;
		
		surfaceView.setEGLContextClientVersion(2);     // Set the Open GL ES version to 2 before setting the renderer
		surfaceView.setRenderer(this);
		// With on-demand rendering, onDrawFrame runs only after requestRender, which
		// onFrameAvailable calls once per camera frame.
		surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		surfaceView.setPreserveEGLContextOnPause(true);
		
		surfaceView.getHolder().addCallback(this);
		
		this.surfaceView = surfaceView;
		
		// Defaults to the highest camera index, or -1 when the device reports no cameras.
		cameraId = Camera.getNumberOfCameras() - 1;
	}

	/**
	 * The bitmap is kept for textures built later and also pushed to the live renderer, and to the
	 * encoder only while it is running.
	 */
	public void setMaskBitmap(Bitmap newMaskBitmap) {
		maskBitmap = newMaskBitmap;
		if (mStManager != null) {
			mStManager.getSurfaceRender().resetMaskBitmap(maskBitmap);
		}
		if (mEncoder != null && mEncoder.isEncoderRunning()) {
			mEncoder.setMaskBitmap(maskBitmap);
		}
	}

	@Override
	public boolean initVideoRecorder(final int rotation) {
		screenRotation = rotation;
		
		// mEncoder stays assigned even when setup fails. mCapture is then never created, which is
		// why later code null-checks it.
		mEncoder = new AvcSurfaceEncoder();
		if (mEncoder.setupEncoder() == false) {
			Log.e(TAG, "setupEncoder failed!");
			return false;
		} else {
			mEncoder.setMaskBitmap(maskBitmap);
			mEncoder.setFrameListener(this);
		}
		
		mCapture = new AvcDecoderCapture();
		
		return true;
	}
	
	/**
	 * Portrait rotations swap the preview size unless wide mode is on. For example, 640x480
	 * preview at ROTATION_0 gives a 480x640 target, and at ROTATION_90 it gives 640x480.
	 */
	protected void updateTargetVideoSize() {
		final int width  = cameraPreviewWidth;
		final int height = cameraPreviewHeight;
		final int rotate = screenRotation;
		
		if (wildScreenMode == true || (rotate != Surface.ROTATION_0 && rotate != Surface.ROTATION_180)) {
			mTargetWidth = width;
			mTargetHeight = height;
		} else {
			mTargetWidth = height;
			mTargetHeight = width;
		}
	}

	@Override
	public void destroyVideoRecorder() {
		Log.i(TAG, "Enter destroyVideoRecorder.");

		stopPreview();
		stopRecording();
		
		releaseSurfaceTexture();
	}

	@Override
	public void setCameraResolution(final int width, final int height, final boolean wifi_mode, final boolean wild_screen) {
		cameraPreviewWidth  = width;
		cameraPreviewHeight = height;
		wildScreenMode = wild_screen;
		
		updateTargetVideoSize();
		// The encoder takes whole frames per second, so 15000 / 1000 = 15.
		mEncoder.setEncoderParam(mTargetWidth, mTargetHeight, cameraMaxFps / 1000);
	}

	@Override
	public void setBandwidth(final int kbitsPerSecond) {
		mEncoder.setBitrate(kbitsPerSecond);
	}

	@Override
	public void setCameraFps(final int fps) {
		// For example, 30 fps gives cameraMaxFps 30000 and timebase 1000000 / 31000 = 32 ms. An
		// already open camera keeps its fps range until setupCamera runs again.
		cameraMaxFps = fps * 1000;
		timebase = 1000000 / (cameraMaxFps + 1000);
		
		mEncoder.setEncoderParam(mTargetWidth, mTargetHeight, cameraMaxFps / 1000);
	}

	@Override
	public void setScreenRotation(final int screen_rotation) {
		screenRotation = screen_rotation;
	}

	@Override
	public void setSimulatedScreenRotation(boolean enabled, int swRotation) {
		if (enabled) {
			Log.e(TAG, "setSimulatedScreenRotation not implemented! rotation=" + swRotation);
		}
	}

	@Override
	public boolean startPreview(final int newCameraId) {
		Log.i(TAG, "startPreview");
		
		previewRunning = true;
		requestSnapshot = false;
		
		// Before the GL surface exists, only the id and the flag are recorded and true is
		// returned. onSurfaceCreated opens the camera later.
		if (surfaceView == null || !surfaceView.isShown() || mStManager == null) {
			cameraId = newCameraId;
			return true;
		}
		
		if (setupCamera(newCameraId) == false) {
			previewRunning = false;
			return false;
		}
		
		totalFrameCount = 0;
		cameraCurrentZoom = 0;
		
		SurfaceTexture surfaceTexture = mStManager.getSurfaceTexture();
		try {
			mCamera.setPreviewTexture(surfaceTexture);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Releases the camera just opened, so a failed start leaves no camera held.
			stopPreview();
			return false;
		}
		mCamera.startPreview();
		
		startCheckNoFrameTimer();
		
		return true;
	}
	
	@Override
	public void stopPreview() {
		// Clearing firstFrameTime makes the next drawn frame fetch the start timestamp from the
		// receiver again.
		previewRunning = false;
		stopCheckNoFrameTimer();
		
		if (mCamera != null) {
			mCamera.stopPreview();
			
			mCamera.release();
			mCamera = null;
		}
		firstFrameTime = -1;
		lastFrameInTU = -1;
	}

	private boolean setupCamera(final int newCameraId) {
		Log.i(TAG, "Enter setupCamera: " + newCameraId);
		
		// The camera is reopened only when the id changes or none is open. Otherwise the current
		// one is just reconfigured.
		if (newCameraId != cameraId || mCamera == null) {
			if (mCamera != null) {
				mCamera.release();
			}
			try {
				mCamera = Camera.open(newCameraId);
			} catch (Exception e) {
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
				Log.e(TAG, "Open camera exception: " + e.getMessage());
				return false;
			}
			cameraId = newCameraId;
		}
		
		if (mCamera != null) {
			try {
				final Camera.Parameters parameters = mCamera.getParameters();

				int fps_min = 0;
				int fps_max = Integer.MAX_VALUE;
				int qb_fps_min = 0;
				int qb_fps_max = 0;
				
				// choose the best fps range
				List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
				Iterator<int[]> iterator = fpsRanges.iterator();
				while(iterator.hasNext()) {
					int[] range = iterator.next();
					// Example with target 15000 and ranges [7000,15000], [15000,15000],
					// [7000,30000]. The first sets 7000..15000, the second narrows it to
					// 15000..15000, and the third fails the upper bound, so [15000,15000] is
					// chosen. The highest-upper fallback ends as [7000,30000].
					if (range.length > 1) {
						// Picks the narrowest supported range that contains cameraMaxFps: the
						// smallest upper bound at or above the target, with the largest lower
						// bound at or below it. The result is set on the parameters below.
						if (range[1] <= fps_max && range[1] >= cameraMaxFps
								&& range[0] >= fps_min && range[0] <= cameraMaxFps) {
							fps_min = range[0];
							fps_max = range[1];
						}
						if (range[1] > qb_fps_max) {
							qb_fps_min = range[0];
							qb_fps_max = range[1];
						}
					}
					
					Log.i(TAG, "Supported FPS range: " + Arrays.toString(range));
				}
				// If no range contained the target, for example 60000 against ranges up to 30000,
				// the range with the highest upper bound is used. A lower bound still at zero is
				// replaced the same way.
				if (fps_max == Integer.MAX_VALUE) {
					fps_max = qb_fps_max;
				}
				if (fps_min == 0) {
					fps_min = qb_fps_min;
				}
				Log.i(TAG, "Selected FPS range: " + fps_min + ">= " + cameraMaxFps + " <=" + fps_max);
				parameters.setPreviewFpsRange(fps_min, fps_max);

				final List<String> flashModes = parameters.getSupportedFlashModes();
				if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				final List<String> focusModes = parameters.getSupportedFocusModes();
				if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				if (parameters.isZoomSupported()) {
					cameraZoomMax = parameters.getMaxZoom();
					Log.i(TAG, "Zoom supported: max = " + cameraZoomMax);
					if (cameraCurrentZoom > 0 && cameraCurrentZoom <= cameraZoomMax) {
						parameters.setZoom(cameraCurrentZoom);
					}
				}
					
				Log.i(TAG, "Preview size: " + cameraPreviewWidth + "x" + cameraPreviewHeight);
		    	// Uses the size from setCameraResolution, so that call must come before the
		    	// preview starts.
		    	parameters.setPreviewSize(cameraPreviewWidth, cameraPreviewHeight);
				
		    	mCamera.setParameters(parameters);
		    	
		    	cameraRotation = getCameraDisplayOrientation(screenRotation, cameraId);
		    	Log.i(TAG, "Camera rotation = " + cameraRotation + ", Screen rotation = " + screenRotation);
		    	mCamera.setDisplayOrientation(cameraRotation);
		    	
			} catch (Exception e) {
				// Any parameter failure releases the camera, so callers see either a configured
				// camera or none.
				e.printStackTrace();
				Log.e(TAG, "setupCamera failed: " + e.getMessage());
				mCamera.release();
				mCamera = null;
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Examples: a back camera mounted at 90 with the screen at ROTATION_90 gives (90 - 90 + 360) %
	 * 360 = 0. A front camera at 270 with ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
	 * Unknown rotation values count as 0 degrees.
	 */
	private int getCameraDisplayOrientation(final int screenRotation, final int cameraId) {
		int rotation;
		int degrees = 0;
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		
        switch (screenRotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
		
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        rotation = (info.orientation + degrees) % 360;
	        rotation = (360 - rotation) % 360;  // compensate the mirror
	    } else {  // back-facing
	        rotation = (info.orientation - degrees + 360) % 360;
	    }
	    
	    return rotation;
	}
	
	private void startCheckNoFrameTimer() {
		// Cancelling first keeps a single timer running when preview restarts.
		stopCheckNoFrameTimer();
		
		try {
			checkNoFrameTimer = new Timer();
			checkNoFrameTimer.schedule(new TimerTask() {
				public void run() {
					// The first check runs after 3000 ms and later ones every 9000 ms on the
					// timer's thread. A check reports only if no frame arrived since the previous
					// reset.
					if (previewRunning && totalFrameCount <= 0) {
						notifyStatusChange(3, -21); // error: no frame in recent period
					}
					totalFrameCount = 0;
				}
			}, maxNoFrameTime, 3 * maxNoFrameTime);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "startCheckNoFrameTimer failed: " + e.getMessage());
		}
	}
	
	private void stopCheckNoFrameTimer() {
		if (checkNoFrameTimer != null) {
			checkNoFrameTimer.cancel();
			checkNoFrameTimer = null;
		}
	}

	@Override
	public boolean startRecording() {
		// Recording needs preview to be running. Without a texture manager, encoderRunning is set
		// and true is returned, so onSurfaceCreated can start the encoder later.
		if (previewRunning == false) {
			Log.w(TAG, "Start preview first!");
			return false;
		}
		
		encoderRunning = true;
		
		if (mStManager == null) {
			Log.w(TAG, "Surface not created yet!");
			return true;
		}
		
		// The encoder gets the camera texture, its ids and the EGL context they were made in, so
		// it can draw the same frames.
		mEncoder.setSurfaceTexture(mStManager.getSurfaceTexture(), mStManager.getSurfaceRender().getTextureIds(), mStManager.getEglContext());
		// A failed encoder start clears encoderRunning and returns false.
		if (mEncoder.start() == false) {
			encoderRunning = false;
			Log.w(TAG, "Start encoder failed!");
			return false;
		} else {
			Log.i(TAG, "Start encoder success!");
		}
		
		// The snapshot decoder is sized to the output size, which may be the fixed size rather
		// than the encoder target.
		mCapture.initCapture(getOutputFrameWidth(), getOutputFrameHeight());
		
		Log.i(TAG, "Start recording success!");
		return true;
	}

	@Override
	public void stopRecording() {
		encoderRunning = false;
		// This assumes initVideoRecorder created mEncoder, and destroyVideoRecorder relies on that
		// too. mCapture may be missing if encoder setup failed.
		mEncoder.stop();
		if (mCapture != null) {
			mCapture.stop();
		}
	}

	@Override
	public void pause() {
		Log.e(TAG, "pause not implemented!");
	}

	@Override
	public void resume(long timestamp) {
		Log.e(TAG, "resume not implemented!");
	}

	@Override
	public int getCameraMaxZoom() {
		return cameraZoomMax;
	}

	@Override
	public void setCameraZoom(int zoom) {
		// Valid zoom is 1 to cameraZoomMax. Until setupCamera finds zoom support, cameraZoomMax is
		// 0 and every value is rejected.
		if (zoom <= 0 || zoom > cameraZoomMax) {
			Log.w(TAG, "Unsupported zoom value: " + zoom);
			return;
		}
		
		cameraCurrentZoom = zoom;
		
		if (mCamera != null) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setZoom(cameraCurrentZoom);
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<String> getSupportedColorEffects() {
		Log.e(TAG, "getSupportedColorEffects not implemented!");
		return null;
	}

	@Override
	public void setColorEffect(String effect) {
		Log.e(TAG, "setColorEffect not implemented!");
	}

	@Override
	public int getCameraId() {
		return cameraId;
	}

	/**
	 * Affects only getOutputFrameWidth and getOutputFrameHeight, which size the snapshot capture.
	 * The encoder keeps the size from setEncoderParam.
	 */
	public void setUseFixedOutputVideoSize(boolean use_fix_size, int out_width, int out_height) {
		useFixedOutputVideoSize = use_fix_size;
		fixedOutputVideoWidth = out_width;
		fixedOutputVideoHeight = out_height;
	}
	
	@Override
	public int getOutputFrameWidth() {
		if (useFixedOutputVideoSize) {
			return fixedOutputVideoWidth;
		} else {
			return mTargetWidth;
		}
	}

	@Override
	public int getOutputFrameHeight() {
		if (useFixedOutputVideoSize) {
			return fixedOutputVideoHeight;
		} else {
			return mTargetHeight;
		}
	}

	@Override
	public void setSnapshotListener(IFlySnapshotListener listener) {
		if (mCapture != null) {
			mCapture.setSnapshotListener(listener);
		}
	}
	
	@Override
	public void takeSnapshot() {
		// The capture thread starts on the first request. It gets its frames from the keyframes
		// passed in frameReceived.
		if (mCapture != null) {
			if (mCapture.isCaptureRunning() == false) {
				if (mCapture.start() == false) {
					Log.w(TAG, "Start capture thread failed!");
					return;
				} else {
					Log.i(TAG, "Start capture thread success!");
				}
			}
			mCapture.takePicture();
		}
	}

	@Override
	public void setTestMode(int mode) {
		Log.w(TAG, "setTestMode not implemented!");
	}

	@Override
	public void setScaleOutputSizeToHalf(boolean half) {
		Log.w(TAG, "setScaleOutputSizeToHalf not implemented!");
	}

	@Override
	public void setNotMirrorFrontCamera(boolean not_mirror) {
		Log.w(TAG, "setNotMirrorFrontCamera not implemented!");
	}
	
	@Override
	public void setWrongUVColor(boolean enabled) {
		Log.w(TAG, "setWrongUVColor not implemented!");
	}

	// Utilities
	protected void notifyStatusChange(final int category, final int errorCode)
	{
		if (messageHandler != null) {
			// Category 3 is used here with -21 when no frames arrive, -22 when the preview restart
			// in onSurfaceCreated fails, and -10 when the encoder fails.
			FlyMediaStatusMessage statusMessage = new FlyMediaStatusMessage(1);
			statusMessage.setMessageType(category);
			statusMessage.setIntValue(errorCode);
			
			Message message = messageHandler.obtainMessage();
            message.obj = statusMessage;
            messageHandler.sendMessage(message);
		}
	}

	@Override
	public void frameReceived(final byte[] data, final int length, final long pts, final boolean keyframe) {
		// Every encoded frame goes to the receiver. Keyframes are also given to the snapshot
		// decoder.
		compressedDataReceiver.onRecvCompressedVideoData(data, length, pts, keyframe);
		
		if (mCapture != null && keyframe) {
			mCapture.putVideoFrame(data, length);
		}
	}

	@Override
	public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
		// Null parameter sets become empty arrays, so the receiver gets length 0 instead of null.
		if (sps == null) {
			sps = new byte[0];
		}
		if (pps == null) {
			pps = new byte[0];
		}
		Log.i(TAG, String.format("avcParametersSetsEstablished: sps=%d, pps=%d", sps.length, pps.length));
		compressedDataReceiver.onRecvConfigurationData(sps, sps.length, pps, pps.length);
	}

	@Override
	public void encodeError(int errcode) {
		// Stops the encoder and the capture before reporting, so no further frames are encoded
		// after an error.
		stopRecording();
		
		Log.w(TAG, String.format("encodeError: 0x%x(%d)", errcode, errcode));
		notifyStatusChange(3, -10);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "SurfaceHolder:surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "SurfaceHolder:surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "SurfaceHolder:surfaceDestroyed");
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(TAG, "Render:onSurfaceCreated");
		
		prepareSurfaceTexture();
		
		if (previewRunning) {
			if (mCamera != null) {
				// The open camera and encoder still use the old texture, so both are restarted on
				// the new one.
				stopPreview();
				// stopPreview cleared the flag, and it is set again so startPreview below sees the
				// preview as wanted.
				previewRunning = true;
				if (encoderRunning) {
					mEncoder.stop();
				}
			}
			if (mCamera == null) {
				if (startPreview(cameraId) == false) {
					notifyStatusChange(3, -22);
				} else if (encoderRunning && mEncoder.isEncoderRunning() == false) {
					if (startRecording() == false) {
						notifyStatusChange(3, -10);
					}
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i(TAG, "Render:onSurfaceChanged to: " + width + "x" + height);
		
		mDisplayWidth = width;
		mDisplayHeight = height;
		if (mStManager != null) {
			// The renderer is told the new view size. Before the first onSurfaceCreated, the size
			// is only stored.
			mStManager.getSurfaceRender().surfaceSizeChanged(mDisplayWidth, mDisplayHeight);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mStManager == null) return;
		
		try {
	        // The preview is drawn before the receiver check, so it stays visible while nothing is
	        // being encoded.
	        mStManager.displayImage();
			
			if (canReceiverProcessData() == false) {
				return;
			}
			
			long curTime = System.currentTimeMillis();
			if (firstFrameTime < 0) {
				onBeginProcessCameraData(curTime);
				firstFrameTime = curTime;
			} else {
				// Drops frames that fall in the same slot as the last one. With timebase 62 and a
				// start at 1000 ms, frames at 1100 and 1120 both give slot 1, so the second is
				// skipped, and 1130 gives slot 2 and is encoded.
				int thisFrameInTU = (int) ((curTime - firstFrameTime) / timebase);
				if (thisFrameInTU == lastFrameInTU) { // dup frame
					return;
				}
				lastFrameInTU = thisFrameInTU;
			}
				
			mEncoder.encodeFrame();
			
		} catch (Exception e) {
			// Exceptions are caught so one bad frame does not end the GL render thread.
			e.printStackTrace();
		} 
	}

	protected void onBeginProcessCameraData(long curTime) {
		// Encoder timestamps count from the receiver's start time, not from the local clock at the
		// first frame.
		final long nativeVideoStartTime = compressedDataReceiver.getVideoStartTime(); // get the real (deserved) start time!
		mEncoder.setStartTimestamp(nativeVideoStartTime);
		
		
		Log.w(TAG, "Can receive video: curTime=" + curTime + ", nativeVideoStartTime: " + nativeVideoStartTime);
	}
	
	protected boolean canReceiverProcessData() {
		// A start time of zero or less counts as not ready, even if the receiver accepts data.
		return compressedDataReceiver.canReceiveVideoData() && compressedDataReceiver.getVideoStartTime() > 0;
	}
	
	///////////////////////////////////////////
	// Surface Texture

	private void prepareSurfaceTexture() {
		// Must run on the GL thread after the target size is known. For example, 640x480 gives 640
		// * 480 * 4 = 1,228,800 bytes.
		int length = mTargetWidth * mTargetHeight * 4;
		snapshotBuffer = ByteBuffer.allocateDirect(length);
		
		mStManager = new SurfaceTextureManager(this, maskBitmap, mTargetWidth, mTargetHeight);
	}

	private void releaseSurfaceTexture() {
		if (mStManager != null) {
			// Releasing clears the manager's references. A later onSurfaceCreated builds a fresh
			// one.
			mStManager.release();
			mStManager = null;
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		// This count feeds the no-frame timer, and the render request schedules onDrawFrame on the
		// GL thread.
		totalFrameCount++;
		surfaceView.requestRender();
	}
	
	/////////////////////////////////////////////////
	
	private static class SurfaceTextureManager
			implements SurfaceTexture.OnFrameAvailableListener {
		
		private SurfaceTexture mSurfaceTexture;
		private CameraSurfaceRender mTextureRender;
		private SurfaceTexture.OnFrameAvailableListener ofaListener;
		private EGLContext mEglContext;

		private Object mFrameSyncObject = new Object();
		/**
		 * Set by the frame callback and cleared after drawing. While it is set, newer frames are
		 * not forwarded.
		 */
		private boolean mFrameAvailable;

		private long stTotalFrameAvailable = 0;
		private long stStartTime = 0;

		/**
		 * Must be built on a thread with a current EGL context, because it creates the texture and
		 * stores that context.
		 */
		public SurfaceTextureManager(
				SurfaceTexture.OnFrameAvailableListener listener, Bitmap maskBitmap, int width, int height) {
			ofaListener = listener;

			mTextureRender = new CameraSurfaceRender();
			mTextureRender.surfaceCreated(maskBitmap, width, height);
			Log.i(TAG, "SurfaceTextureManager textureID = " + mTextureRender.getTextureId(0));

			mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId(0));
			mSurfaceTexture.setOnFrameAvailableListener(this);
			
			mEglContext = EGL14.eglGetCurrentContext();
			
			stTotalFrameAvailable = 0;
			stStartTime = 0;
		}

		public void release() {
			// Clears the references only. It makes no GL calls.
			mTextureRender = null;
			mSurfaceTexture = null;
		}

		public SurfaceTexture getSurfaceTexture() {
			return mSurfaceTexture;
		}
		
		public CameraSurfaceRender getSurfaceRender() {
			return mTextureRender;
		}
		
		public EGLContext getEglContext() {
			return mEglContext;
		}

		public void displayImage() {
			synchronized (mFrameSyncObject) {
				// updateTexImage is called only for a flagged frame, so renders with nothing new
				// skip both the update and the draw.
				if (mFrameAvailable) {
					mSurfaceTexture.updateTexImage();
					
					mTextureRender.drawFrame(mSurfaceTexture);
					
					mFrameAvailable = false;
				}
			}
		}

		@Override
		public void onFrameAvailable(SurfaceTexture st) {
			synchronized (mFrameSyncObject) {
				// Logs the measured rate about every three seconds. For example, 95 frames over
				// 3100 ms gives 95 * 1000 / 3100 = 30.65 fps.
				if (stStartTime <= 0) {
					stStartTime = System.currentTimeMillis();
				} else {
					long diff = System.currentTimeMillis() - stStartTime;
					if (diff > maxNoFrameTime) {
						float fps = (stTotalFrameAvailable * 1000f) / diff;
						Log.i(TAG, String.format("Camera FPS: %.2f", fps));
						
						stTotalFrameAvailable = 0;
						stStartTime = System.currentTimeMillis();
					}
				}
				stTotalFrameAvailable++;
				
				// A frame arriving before the last one was drawn is counted but not forwarded. The
				// texture update later picks up the newest image.
				if (mFrameAvailable) {
					Log.w(TAG, "mFrameAvailable already set, frame could be dropped");
					return;
				}
				mFrameAvailable = true;
				
				if (ofaListener != null) {
					ofaListener.onFrameAvailable(st);
				} else {
					// With no listener, nobody will request a draw, so the flag is cleared to let
					// later frames through.
					mFrameAvailable = false;
				}
			}
		}
	}
}

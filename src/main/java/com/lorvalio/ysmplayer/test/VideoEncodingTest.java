/*
 * Probes a device's video capabilities, stores the findings in a VideoInfo, and grades the outcome
 * as a severity of 0, 1 or 2. startTest runs the steps in order. It reads each camera's
 * parameters, then lists the MediaCodec encoders and decoders to find the first H.264 encoder. If
 * a surface view was set, it runs a three-second live preview per camera to sample frame sizes.
 * Last, it encodes a synthetic colour-bar image through AvcEncoder in up to two colour formats and
 * three test modes. Every step shares severity and only raises it, so the final value is the worst
 * result; mCamera is shared with stopTest and surfaceDestroyed under a lock on this instance.
 */
package com.lorvalio.ysmplayer.test;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.AvcEncoder;
import com.lorvalio.ysmplayer.recorder.FlyCameraUtil;
import com.lorvalio.ysmplayer.utils.SimpleLogUtil;
import com.lorvalio.ysmplayer.utils.YuvTools;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the surface callbacks to learn when the preview surface is usable, and the preview
 * callback to record the byte length of captured frames.
 */
public class VideoEncodingTest implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
	/**
	 * Collects every probe result; callers read it through getVideoInfo after startTest returns.
	 */
	private VideoInfo videoInfo = new VideoInfo();
	
	private SimpleLogUtil logger = new SimpleLogUtil("VideoTest");
	
	/**
	 * Camera FPS values are scaled by 1000, so 30000 means 30 fps; initCamera uses it as the
	 * target upper bound, and the encoder tests divide it by 1000 to get a 30 fps frame rate.
	 */
	private int cameraMaxFps = 30000;
	
	/**
	 * Target preview size handed to FlyCameraUtil.getBestFitResolution, which picks the size the
	 * camera actually uses.
	 */
	private int wantedVideoWidth = 640;
	private int wantedVideoHeight = 480;
	
	private Camera  mCamera = null;
	
	private SurfaceView mSurfaceview= null;
	private SurfaceHolder mSurfaceHolder= null;
	
	/**
	 * Byte lengths of the first three preview frames; recreated by each testRecording call before
	 * preview starts and filled by onPreviewFrame.
	 */
	private List<Integer> frameSizeList = null;
	
	/**
	 * Set by surfaceCreated, or by startTest when the surface is already valid; testRecording
	 * waits on it.
	 */
	private boolean surfaceCreated = false;
	
	/**
	 * Encoder test dimensions, separate from the camera size; 480x480 gives a 230400-byte luma
	 * plane and two 57600-byte chroma planes.
	 */
	private int encodingVideoWidth = 480;
	private int encodingVideoHeight = 480;
	
	//0-success 1-warning 2-error
	private int severity = 0;
    private String mimeType = "video/avc"; // H.264 Advanced Video
    
    /**
     * The only preview format initCamera accepts; a camera that does not list it fails the
     * recording test with severity 2.
     */
    protected int pixelFormat = ImageFormat.NV21;
    
    /**
     * Directory prefix for encoded test files; null selects the external storage root.
     */
    private String videoOutputPath = null;
    
	public SimpleLogUtil getLogger() {
		return logger;
	}
	
	public int getSeverity() {
		return severity;
	}
	
	public VideoInfo getVideoInfo() {
		return videoInfo;
	}
	
	/**
	 * Registers this object for surface callbacks; without a view, startTest skips the recording
	 * tests entirely.
	 */
	public void setSurfaceView(SurfaceView sv) {
		mSurfaceview = sv;
		if (mSurfaceview != null) {
			mSurfaceHolder = mSurfaceview.getHolder();
			mSurfaceHolder.addCallback(this);
	    }
	}
	
	public void setVideoOutputPath(String outputPath) {
		videoOutputPath = outputPath;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public int startTest() {
		// The static probes open and release each camera, so neither camera is still held when
		// testRecording opens it.
		getStaticVideoInfo(Camera.CameraInfo.CAMERA_FACING_FRONT);
		getStaticVideoInfo(Camera.CameraInfo.CAMERA_FACING_BACK);
		
		// Must run before isColorFormatSupported below, which searches the colour formats stored
		// by this call.
		getVideoCodecInfo();
		
		if (mSurfaceview != null) {
			// A surface that already exists will not fire surfaceCreated again, so its validity is
			// checked directly to avoid the three-second wait.
			if (mSurfaceview.isEnabled() && mSurfaceHolder.getSurface().isValid()) {
				surfaceCreated = true;
			}
			//To test both cameras
			testRecording(Camera.CameraInfo.CAMERA_FACING_FRONT);
			testRecording(Camera.CameraInfo.CAMERA_FACING_BACK);
	    }
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return severity;
		}
		
		//Get default color format
		int colorFormat = getDefaultColorFormat();
		
		int colorFormat1 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		int colorFormat2 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
		
		// Picks the alternate format: a semi-planar (21) default switches the second round to
		// planar (19); any other default, including 0 from a failed probe, leaves it at
		// semi-planar.
		if (colorFormat1 == colorFormat) {
			colorFormat1 = colorFormat2;
		}
		//testcode 0~2
		testAvcEncoding(colorFormat, 0, false);
		testAvcEncoding(colorFormat, 1, true);
		testAvcEncoding(colorFormat, 2, true);
		
		//test other colorFormat1
		if (isColorFormatSupported(colorFormat1)) {
			testAvcEncoding(colorFormat1, 0, true);
			testAvcEncoding(colorFormat1, 1, true);
			testAvcEncoding(colorFormat1, 2, true);
		} else {
			logger.error("Next format %d not supported", colorFormat1);
		}
		
		return severity;
	}
	
	/**
	 * May run on another thread while testRecording sleeps; the lock keeps the release and
	 * testRecording's null checks from interleaving.
	 */
	public void stopTest() {
		synchronized (this) {
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}
	
	/**
	 * Returns the cumulative severity, not a result for this camera alone. A missing camera is a
	 * warning; an open or parameter failure is an error.
	 */
	private int getStaticVideoInfo(int cameraId) {
		logger.info("Enter getStaticVideoInfo, cameraId=%d", cameraId);
		if (false == FlyCameraUtil.hasCamera(cameraId)) {
			logger.error("Camera %d not exist", cameraId);
			severity = Math.max(severity, 1);
			return severity;
		}
		Camera camera = null;
		try {
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	            camera = Camera.open(FlyCameraUtil.findFrontFacingCamera());
	        } else {
	        	camera = Camera.open(FlyCameraUtil.findBackFacingCamera());
	        }
		} catch (Exception e) {
			logger.error("Open camera %d failed", cameraId);
			severity = 2;
		}
		if(camera != null) {
			VideoInfo.CameraInfo cameraInfo = videoInfo.new CameraInfo();
			cameraInfo.setCameraId(cameraId);
			try {
				Camera.Parameters parameters = camera.getParameters();
				List<String> effectList = parameters.getSupportedColorEffects();
				cameraInfo.setSupportedEffects(effectList);
				List<Integer> previewFormats = parameters.getSupportedPreviewFormats();
				cameraInfo.setPreviewFormats(previewFormats);
				List<Size> resolutionList = parameters.getSupportedPreviewSizes();
				cameraInfo.setSupportedResolutions(resolutionList);
				Point point = FlyCameraUtil.getBestFitResolution(parameters, wantedVideoWidth, wantedVideoHeight);
				// Size is an inner class of Camera, so an open instance is needed to wrap the
				// best-fit point.
				Size size = camera.new Size(point.x, point.y);
				cameraInfo.setBestFitSesolution(size);
				List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
				cameraInfo.setFpsRanges(fpsList);
				List<String> focusModeList = parameters.getSupportedFocusModes();
				cameraInfo.setFocusModes(focusModeList);
				List<String> flashModeList = parameters.getSupportedFlashModes();
				cameraInfo.setFlashModes(flashModeList);
			} catch (Exception e) {
				logger.error("Camera %d getParameters failed", cameraId);
				severity = 2;
			} finally {
				if (camera != null) {
					camera.release();
				}
			}
			videoInfo.addCameraInfo(cameraInfo);
		}
		return severity;
	}
	
	/**
	 * Records each codec as its name followed by its type list, e.g. name[video/avc], split into
	 * encoder and decoder arrays. It then stores the first H.264 encoder's name, colour formats
	 * and profile-levels. The codec name is resolved twice, by name and by MIME type, and both
	 * results are stored.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private int getVideoCodecInfo() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return severity;
		}
		logger.info("Enter getVideoCodecInfo");
		List<String> encoderList = new ArrayList<String>();
		List<String> decoderList = new ArrayList<String>();
		int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        boolean encoderFound = false;
        for (int i = 0; i < numCodecs; i++) {
        	MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
        	String singleInfo = info.getName();
        	String[] typeList = info.getSupportedTypes();
        	if (typeList != null) {
        		singleInfo += Arrays.toString(typeList);
        	}
            if (!info.isEncoder()) {
            	decoderList.add(singleInfo);
            	continue;
            }
            encoderList.add(singleInfo);
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
            	// encoderFound keeps the first matching encoder in list order; later H.264
            	// encoders are only listed.
            	if ((encoderFound == false) && types[j].equals(mimeType)) {
            		codecInfo = info;
            		encoderFound = true;
            	}
            }
        }
        String[] oneEncoderInfo = new String [encoderList.size()];
        String[] oneDecoderInfo = new String [decoderList.size()];
        videoInfo.setVideoMediaEncoderInfo(encoderList.toArray(oneEncoderInfo));
        videoInfo.setVideoMediaDecoderInfo(decoderList.toArray(oneDecoderInfo));
        try {
	        if (codecInfo != null) {
	        	String avcEncoderName = codecInfo.getName();
		        videoInfo.setVideoEncoderName(avcEncoderName);
	        	MediaCodec mCodec = MediaCodec.createByCodecName(avcEncoderName);
	        	if (mCodec != null) {
	        		// getCodecInfo exists only from API 18, so older devices store the toString
	        		// output instead.
	        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        			videoInfo.setAvcMediaCodecInfoByName(mCodec.toString());
	        		} else {
	        			videoInfo.setAvcMediaCodecInfoByName(mCodec.getCodecInfo().getName());
	        		}
		        	mCodec.release();
	        	} else {
	        		logger.error("MediaCodec.createByCodecName return null: %s", avcEncoderName);
	        		severity = 2;
	        	}
	        }
	        MediaCodec mCodec = MediaCodec.createEncoderByType(mimeType);
	        if (mCodec != null) {
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        			videoInfo.setAvcMediaCodecInfoByType(mCodec.toString());
        		} else {
        			videoInfo.setAvcMediaCodecInfoByType(mCodec.getCodecInfo().getName());
        		}
	        	mCodec.release();
	        } else {
	        	logger.error("MediaCodec.createEncoderByType return null: %s", mimeType);
	        	severity = 2;
	        }
	        // The inner try logs a capability failure separately from codec creation failures.
	        try {
	        	CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
	        	if (capabilities != null) {
	        	 videoInfo.setSupportedColorFormats(capabilities.colorFormats);
		        	List<String> profileList = new ArrayList<String>(capabilities.profileLevels.length);
	        	for (int j = 0; j < capabilities.profileLevels.length; j++) {
	        		// Each entry is the profile and level integers joined by a dash, e.g. profile
	        		// 1 and level 2 give "1-2".
	        		profileList.add("" + capabilities.profileLevels[j].profile + "-" + capabilities.profileLevels[j].level);
	        	}
	        	videoInfo.setSupportedProfileLevels(profileList);
	        	} else {
	        		logger.warn("No capabilities found for codec: %s", codecInfo.getName());
	        		severity = Math.max(severity, 1);
	        	}
	        } catch (Exception e) {
	        	logger.error("getCapabilitiesForType exception: %s", e.getMessage());
	        	severity = 2;
			}
        } catch (Exception ee) {
        	logger.error("Get MediaCodec failed: %s",ee.getMessage());
        	severity = 2;
        }

		return severity;
	}
	
	/**
	 * Polls surfaceCreated once a second for up to three seconds, then previews for three seconds
	 * while onPreviewFrame samples frame sizes. The sleeps block the calling thread, so the wait
	 * can only end early if the surface callback arrives on a different thread. A missing surface
	 * or zero frames raises a warning; initCamera failures set their own severity.
	 */
	private int testRecording(int cameraId) {
		logger.info("Enter testRecording, cameraId=%d", cameraId);
		int maxWaitTime = 3;
		// The post-decrement allows exactly three sleeps: the values 3, 2 and 1 pass, and 0 stops
		// the loop.
		while (surfaceCreated == false && maxWaitTime-- > 0) {
        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
		if (surfaceCreated == false) {
			logger.warn("surfaceCreated false! cameraId=%d", cameraId);
			severity = Math.max(severity, 1);
			return severity;
		}
		if (initCamera(cameraId) == true) {
			// A fresh list per camera keeps one camera's samples out of the other's result.
			frameSizeList = new ArrayList<Integer>(3);
			synchronized (this) {
				if (mCamera != null) {
					mCamera.startPreview();
				}
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The callback is detached before stopping the preview. stopTest or surfaceDestroyed
			// may already have cleared mCamera, hence the null check.
			synchronized (this) {
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
				}
			}
			if (frameSizeList.size() < 1) {
				logger.warn("no frame captured: cameraId=%d", cameraId);
				severity = Math.max(severity, 1);
			} else {
				videoInfo.setCameraFirstThreeFrames(cameraId, frameSizeList);
			}
		}
		return severity;
	}
	
	/**
	 * Opens the chosen camera onto the surface and configures NV21 preview, the best-fit size and
	 * an FPS range, plus flash off and continuous video focus where supported. Any previous camera
	 * is released first because only one instance is kept in mCamera. On failure it sets severity
	 * to 2 and returns false.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean initCamera(int cameraId) {
		if (false == FlyCameraUtil.hasCamera(cameraId) || mSurfaceview == null) {
			return false;
		}
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		try {
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	            mCamera = Camera.open(FlyCameraUtil.findFrontFacingCamera());
	        } else {
	        	mCamera = Camera.open(FlyCameraUtil.findBackFacingCamera());
	        }
        	mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch(Exception ioe) { 
            if(mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            logger.error("setPreviewDisplay failed: %s", ioe.getMessage());
            severity = 2;
            return false;
        }
        if(mCamera != null) {
        	try {
        		//set preview parameters
        		Camera.Parameters params = mCamera.getParameters();
        		
        		Point desiredSize = FlyCameraUtil.getBestFitResolution(params, wantedVideoWidth, wantedVideoHeight);
        		// A null point or a zero dimension counts as no usable resolution.
        		if (desiredSize == null || desiredSize.x == 0 || desiredSize.y == 0) {
        			mCamera.release();
                    mCamera = null;
                    logger.error("Get getBestFitResolution failed: %d x %d", (desiredSize == null ? 0 : desiredSize.x), (desiredSize == null ? 0 : desiredSize.y));
                    severity = 2;
                    return false;
        		}
        		List<Integer> supportedPreviewFormats = params.getSupportedPreviewFormats();
        		boolean selectedPixelFormatFound = false;
	    		Iterator<Integer> supportedFormatsIterator = supportedPreviewFormats.iterator();
	    		while(supportedFormatsIterator.hasNext()){
	    		    Integer previewFormat =supportedFormatsIterator.next();
	    		    // The Integer is unboxed for the comparison; the loop does not stop at a
	    		    // match, so a duplicated format only repeats the log.
	    		    if (previewFormat == pixelFormat){
	    		    	logger.info("Selected pixel format: %d for camera: %d", previewFormat, cameraId);
	    		    	selectedPixelFormatFound = true;
	    		    }
	    		}
	    		if (selectedPixelFormatFound == false) {
	    			mCamera.release();
	                mCamera = null;
	                logger.error("initCamera failed when get supported formats!");
	                severity = 2;
	    			return false;
	    		}
	    		// Ranges are in fps×1000. The second test keeps the range with the smallest upper
	    		// bound not below cameraMaxFps, and the highest lower bound not above it;
	    		// preferredMaxFps holds that lower bound and minFps the upper bound. For
	    		// [15000,15000], [15000,30000], [30000,30000] and [7000,60000], the first fails
	    		// (15000 < 30000), the second sets [15000,30000], the third raises it to
	    		// [30000,30000], and the fourth fails (60000 > 30000).
	    		int preferredMaxFps = 0;
	    		int maxRangeMinFps = 0;
	    		int maxFps = 0;
	    		int minFps = Integer.MAX_VALUE;
	    		List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
	    		Iterator<int[]> fpsIterator = fpsRanges.iterator();
	    		while(fpsIterator.hasNext()){
	    		    int[] range = fpsIterator.next();
	    		    if (range.length > 1) {
	    		    	if (range[1] > maxFps) {
	    		    		maxFps = range[1];
	    		    		maxRangeMinFps = range[0];
	    		    	}
	    		    	if (range[1] <= minFps && range[1] >= cameraMaxFps && range[0] >= preferredMaxFps && range[0] <= cameraMaxFps) {
	    		    		minFps = range[1];
	    		    		preferredMaxFps = range[0];
	    		    	}
	    		    }
	    		}
	    		// If no range reaches cameraMaxFps, this falls back to the range with the highest
	    		// upper bound, e.g. [7000,24000] when 24000 is the top.
	    		if (minFps == Integer.MAX_VALUE) {
	    			minFps = maxFps;
	    		}
	    		if (preferredMaxFps == 0) {
	    			preferredMaxFps = maxRangeMinFps;
	    		}
	    		logger.info("Selected FPS range: [%d-%d] for camera: %d", preferredMaxFps, minFps, cameraId);
	    		List<String> flashModes = params.getSupportedFlashModes();
	    		if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
	    			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	    		}
	    		List<String> focusModeList = params.getSupportedFocusModes();
	    		if (focusModeList != null && focusModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
	    			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	    		}
	    		params.setPreviewFormat(pixelFormat);
	    		params.setPreviewSize(desiredSize.x, desiredSize.y);
	    		// Lower bound first, then upper: preferredMaxFps is the range's minimum and minFps
	    		// its maximum.
	    		params.setPreviewFpsRange(preferredMaxFps, minFps);
	    		
	    		//display direction. 0:no-rotate 90:rotate-right 180:flip-180 270:rotate-left
	    		mCamera.setDisplayOrientation(90);
	    		// The callback and parameters are set here, before testRecording calls
	    		// startPreview.
	    		mCamera.setPreviewCallback(this);
	            mCamera.setParameters(params);
        	} catch (Exception e) {
        		logger.error("initCamera exception: " + e.getMessage());
        		severity = 2;
        		return false;
			}
        }
		return true;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null) {
			logger.error("onPreviewFrame get null data!");
			severity = 2;
			camera.addCallbackBuffer(data);
			return;
		}
		try {
			if (frameSizeList.size() < 3) {
				frameSizeList.add(data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		camera.addCallbackBuffer(data);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		logger.info("surfaceCreated");
		surfaceCreated = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		logger.info("surfaceChanged");
	}

	/**
	 * Clears the flag and releases the camera under the same lock as testRecording, which then
	 * finds mCamera null and skips its own stop.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		logger.info("surfaceDestroyed");
		surfaceCreated = false;
		synchronized (this) {
			if(mCamera != null) {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
		        mCamera.release();
		        mCamera = null;
		    }
		}
	}
	
	/**
	 * Initialises AvcEncoder at 480x480 and 30 fps without a forced format and returns the colour
	 * format it chose; 0 means below API 16 or an init failure.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private int getDefaultColorFormat() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return 0;
		}
		int inputWidth = encodingVideoWidth;
		int inputHeight = encodingVideoHeight;
		int colorFormat = 0;
		AvcEncoder mAvcEncoder = new AvcEncoder();
		try {
			if (mAvcEncoder.initWriter(inputWidth, inputHeight, cameraMaxFps/1000, false) == false) {
				logger.warn("getDefaultColorFormat init failed!");
				severity = Math.max(severity, 1);
				return colorFormat;
			}
			colorFormat = mAvcEncoder.getColorFormat();
		} catch (Exception e) {
			logger.error("testAvcEncoding exception: %s", e.getMessage());
			severity = 2;
		}
		mAvcEncoder.close();
		return colorFormat;
	}
	
	/**
	 * Linear search through the formats stored by getVideoCodecInfo; false when none matches.
	 */
	private boolean isColorFormatSupported(int colorFormat) {
		if (videoInfo != null) {
			int[] codecColorFormats = videoInfo.getSupportedColorFormats();
			for (int index = 0; index < codecColorFormats.length; ++index) {
				if (colorFormat == codecColorFormats[index]) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Forces colorFormat and testMode on a fresh AvcEncoder, feeds it 24 copies of the synthetic
	 * image into an MP4, and checks that SPS/PPS bytes were produced. With isSecondAttempt true,
	 * failures are logged at info and severity is unchanged. Otherwise init, open and format
	 * failures set 2, and a missing SPS sets 1.
	 */
	@SuppressLint("DefaultLocale")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private int testAvcEncoding(int colorFormat, int testMode, boolean isSecondAttempt) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return severity;
		}
		logger.info("Enter testAvcEncoding, colorFormat=%d, testMode=%d", colorFormat, testMode);
		AvcEncoder mAvcEncoder = new AvcEncoder();
		try {
			int inputWidth = encodingVideoWidth;
			int inputHeight = encodingVideoHeight;
			int inputFrameRate = cameraMaxFps/1000;
			int testCount = 24;
			mAvcEncoder.setTestColorFormat(colorFormat);
			mAvcEncoder.setTestMode(testMode);
			if (mAvcEncoder.initWriter(inputWidth, inputHeight, inputFrameRate, false) == false) {
				if (isSecondAttempt) {
					logger.info("AvcEncoder initWriter failed!");
				} else {
					logger.error("AvcEncoder initWriter failed!");
					severity = 2;
				}
				return severity;
			}
			int encoderColorFormat = mAvcEncoder.getColorFormat();
			// Only these two 4:2:0 layouts have a test-image builder below, so any other chosen
			// format ends the test.
			if (encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
					|| encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
				//To make sure different file is created to avoid conflict
				String outputFile = String.format("%svideo_%d_%d.mp4", getVideoRootPath(), encoderColorFormat, testMode);
				boolean ret = mAvcEncoder.open(outputFile);
				if (ret == false) {
					if (isSecondAttempt) {
						logger.info("AvcEncoder open failed: file=%s, colorFmt=%d", outputFile, encoderColorFormat);
					} else {
						logger.error("AvcEncoder open failed: file=%s, colorFmt=%d", outputFile, encoderColorFormat);
						severity = 2;
					}
					return severity;
				}
				mAvcEncoder.setStartTimestamp(System.currentTimeMillis());
			} else {
				if (isSecondAttempt) {
					logger.info("encoderColorFormat not supported: %d", encoderColorFormat);
				} else {
					logger.error("encoderColorFormat not supported: %d", encoderColorFormat);
					severity = 2;
				}
				mAvcEncoder.close();
				return severity;
			}
			//Start encoding test
			if (encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
				// Planar input keeps three separate planes: 230400 Y bytes, plus 57600 each for U
				// and V at 480x480.
				int ySize = inputWidth * inputHeight;
				int uvSize = ySize/4;
				byte[] y = new byte[ySize];
				byte[] u = new byte[uvSize];
				byte[] v = new byte[uvSize];
				createYuv420TestImage(y, u, v);
				// 24 frames 50 ms apart add about 1.2 seconds of sleep per test.
				while(testCount-- > 0) {
					mAvcEncoder.offerEncoder(y, u, v);
					Thread.sleep(50);
				}
			} else if (encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				//Create interleaved NV12
				byte[] nv12 = createNV12TestImage();
				while(testCount-- > 0) {
					mAvcEncoder.offerEncoder(nv12);
					Thread.sleep(50);
				}
			}
			// Checked only after all 24 frames, so an encoder that has produced no SPS/PPS by then
			// counts as missing.
			byte[] spsAndPps = mAvcEncoder.getSpsAndPps();
			if (spsAndPps == null || spsAndPps.length < 1) {
				if (isSecondAttempt) {
					logger.info("sps not found!");
				} else {
					logger.error("sps not found!");
					severity = Math.max(severity, 1);
				}
			}
		} catch (Exception e) {
			if (isSecondAttempt) {
				logger.info("testAvcEncoding exception: %s", e.getMessage());
			} else {
				logger.error("testAvcEncoding exception: %s", e.getMessage());
				severity = 2;
			}
		}
		mAvcEncoder.close();
		mAvcEncoder.destroyWriter();
		return severity;
	}
	
	/**
	 * File names are appended with no separator, so a custom path must end with one.
	 */
	private String getVideoRootPath() {
		if (videoOutputPath != null) {
			return videoOutputPath;
		} else {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
	}
	
	
	/**
	 * Converts the colour-bar bitmap with YuvTools.ARGBtoYUVI420 and copies three consecutive
	 * slices into the caller's arrays. y must hold width*height bytes, and u and v a quarter of
	 * that each.
	 */
	private void createYuv420TestImage(byte[] y, byte[] u, byte[] v) {
		int inputWidth = encodingVideoWidth;
		int inputHeight = encodingVideoHeight;
    	//Create image per input width/height
		Bitmap bmp = createTestBitmap(inputWidth, inputHeight);
    	// ARGB_8888 stores 4 bytes per pixel, so a 480x480 bitmap without row padding needs
    	// 1920*480 = 921600 bytes.
    	ByteBuffer argb8888Buf = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
    	bmp.copyPixelsToBuffer(argb8888Buf);
    	// Sized at four bytes per pixel; only the first width*height*3/2 bytes are read back as Y,
    	// U and V.
    	byte[] yuv = new byte[inputWidth*inputHeight*4];
    	YuvTools.ARGBtoYUVI420(argb8888Buf.array(), inputWidth, inputHeight, yuv);
    	int ySize = inputWidth * inputHeight;
    	int uvSize = ySize/4;
    	System.arraycopy(yuv, 0, y, 0, ySize);
    	System.arraycopy(yuv, ySize, u, 0, uvSize);
    	System.arraycopy(yuv, ySize + uvSize, v, 0, uvSize);
	}
	
	/**
	 * Performs the same I420 conversion, keeps Y, and then writes U,V pairs interleaved after it.
	 * At 480x480, 240 rows of 240 pairs fill 115200 bytes from offset 230400. The array keeps
	 * yuv's four-bytes-per-pixel length, so bytes from 345600 onward stay zero.
	 */
	private byte[] createNV12TestImage() {
		int inputWidth = encodingVideoWidth;
		int inputHeight = encodingVideoHeight;
    	//Create image per input width/height
		Bitmap bmp = createTestBitmap(inputWidth, inputHeight);
    	ByteBuffer argb8888Buf = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
    	bmp.copyPixelsToBuffer(argb8888Buf);
    	byte[] yuv = new byte[inputWidth*inputHeight*4];
    	YuvTools.ARGBtoYUVI420(argb8888Buf.array(), inputWidth, inputHeight, yuv);
    	int ySize = inputWidth*inputHeight;
    	int uvSize = ySize/4;
    	int uvHalfWidth = inputWidth/2;
    	int uvHalfHeight = inputHeight/2;
    	int uvStart = ySize + uvSize;
    	byte[] nv12 = new byte[yuv.length];
    	System.arraycopy(yuv, 0, nv12, 0, ySize);
    	int index = 0;
    	// pos is the start of chroma row y in each quarter-size plane; U is read at ySize+pos+x
    	// and V at uvStart+pos+x.
    	for (int y=0; y<uvHalfHeight; y++) {
    		int pos = y * uvHalfWidth;
    		for (int x=0; x<uvHalfWidth; x++) {
    			nv12[ySize + index++] = yuv[ySize + pos + x];
    			nv12[ySize + index++] = yuv[uvStart + pos + x];
    		}
    	}
    	return nv12;
	}
	
	/**
	 * Draws six solid bands on a thirds-by-halves grid: red, green and blue on the left, white,
	 * gray and black on the right. Two text lines sit just below the band edges. For 480x480 the
	 * rows split at 160 and 320 and the columns at 240.
	 */
	private Bitmap createTestBitmap(int width, int height) {
		Bitmap bmp = null;
		Rect upperLeft = null;
		Rect centerLeft = null;
    	Rect lowerLeft = null;
    	Rect upperRight = null;
    	Rect centerRight = null;
    	Rect lowerRight = null;
    	int upperBottom = height/3;
    	int centerBottom = height*2/3;
    	int halfWidth = width/2;
    	//Create image per input width/height
    	bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	Canvas mCanvas = new Canvas(bmp);
    	upperLeft = new Rect(0, 0, halfWidth, upperBottom);
    	centerLeft = new Rect(0, upperBottom, halfWidth, centerBottom);
    	lowerLeft = new Rect(0, centerBottom, halfWidth, height);
    	
    	upperRight = new Rect(halfWidth, 0, width, upperBottom);
    	centerRight = new Rect(halfWidth, upperBottom, width, centerBottom);
    	lowerRight = new Rect(halfWidth, centerBottom, width, height);
    	
    	Paint paint = new Paint();
    	paint.setStyle(Paint.Style.FILL);
    	paint.setColor(Color.RED);
    	mCanvas.drawRect(upperLeft, paint);
    	paint.setColor(Color.GREEN);
    	mCanvas.drawRect(centerLeft, paint);
    	paint.setColor(Color.BLUE);
    	mCanvas.drawRect(lowerLeft, paint);
    	
    	paint.setColor(Color.WHITE);
    	mCanvas.drawRect(upperRight, paint);
    	paint.setColor(Color.GRAY);
    	mCanvas.drawRect(centerRight, paint);
    	paint.setColor(Color.BLACK);
    	mCanvas.drawRect(lowerRight, paint);
    	
    	//draw text
    	paint.setTextSize(24);
    	paint.setStrokeWidth(2);
    	paint.setColor(Color.WHITE);
    	// The baseline sits 12 pixels below the top band's lower edge, at y=172 for a 480-high
    	// image.
    	mCanvas.drawText("This is test line 1", 10, upperBottom + 12, paint);
    	paint.setColor(Color.YELLOW);
    	mCanvas.drawText("This is test line 2", 10, centerBottom + 12, paint);
    	
        return bmp;
	}
}

/*
 * Records camera video to an mp4 file and files it as a VideoCopysModel in the database.
 * startRecord configures the MediaRecorder through prepareVideoRecorder, which also fixes the
 * video and cover paths and fills the model; stopRecord stops it and, on success, saveRecord
 * writes a cover frame and stores the model on a background thread. dropRecord waits on the latch
 * that saveRecord creates, then deletes the files and the row. If start fails, a persisted
 * preference switches later attempts to whole-profile configuration. getSourceType and
 * setUpVideoCopyModel are hooks subclasses can override to tag the model.
 */
package com.calsavex.funmily.util;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.PreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 允许自定义录制格式
 * 
 */
public class RecordUtil implements RecordInterface {

	public final static String TAG = RecordUtil.class.getSimpleName();

	public DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private MediaRecorder mMediaRecorder;

	private String mSavePath = null;

	private Camera mCamera;

	private CameraPreview mPreview;

	private boolean isStarted = false;

	private int mCameraId = 0;

	/**
	 * Loaded from PREF_SPECIAL at construction and set after a failed start; when true,
	 * prepareVideoRecorder applies the whole 480P profile instead of the preview's record size.
	 */
	private boolean mSpaceDevice = false;

	// 特殊分辨率记录
	public static String PREF_SPECIAL = "pref_record_util_special_device";

	private String mImagePath = null;
	private VideoCopysModel videoCopysModel;
	/**
	 * Created by each saveRecord and counted down once the model is stored; dropRecord waits on
	 * it.
	 */
	private CountDownLatch mCountDownLatch;

	public RecordUtil(Camera camera, MediaRecorder mediaRecorder, View preview,int cameraId) {
		mCamera = camera;
		mPreview = (CameraPreview) preview;
		mMediaRecorder = mediaRecorder;
		this.mCameraId = cameraId;
		mSpaceDevice = PreferencesUtil.readBoolean(PREF_SPECIAL, false);
	}

	private boolean prepareVideoRecorder() {
		try {
			if (!MApplication.isSdcardEnough()) {
				return false;
			}
			// MediaRecorder can use the camera only after it is unlocked; exceptions here are
			// swallowed, while too little storage returns false before unlocking.
			mCamera.unlock();
		} catch (Exception e) {
		}

		mMediaRecorder.setCamera(mCamera);

		// 前置摄像头需要将方向校正
		if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			mMediaRecorder.setOrientationHint(90);
		}else{
			mMediaRecorder.setOrientationHint(270);
		}

		// Both sources must be set before the output format or profile, as MediaRecorder's state
		// order requires.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		CameraPreview camPreview = mPreview;

		CamcorderProfile csProfile;

		if (mSpaceDevice) {
			// NOTE:特殊处理部分创建特定尺寸的文件
			Log.e(TAG, "prepareVideoRecorder: special device");
			// setProfile sets format, frame rate, size, bit rates and encoders in one call.
			csProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
			mMediaRecorder.setProfile(csProfile);
		}
		
		else {

			csProfile = CamcorderProfile
					.get(CamcorderProfile.QUALITY_480P);

			Log.e(TAG,
					"prepareVideoRecorder: --> " + camPreview.mRecordSize.width
							+ "   " + camPreview.mRecordSize.height);

			mMediaRecorder.setOutputFormat(csProfile.fileFormat);
			mMediaRecorder.setVideoFrameRate(csProfile.videoFrameRate);
			// Only the frame size comes from the preview; the rest follows the 480P profile.
			mMediaRecorder.setVideoSize(camPreview.mRecordSize.width,
					camPreview.mRecordSize.height);

			mMediaRecorder.setVideoEncodingBitRate(csProfile.videoBitRate);
			mMediaRecorder.setVideoEncoder(csProfile.videoCodec);

			// 延时摄影的 profile 不设置音频
			if (csProfile.quality < CamcorderProfile.QUALITY_TIME_LAPSE_LOW || csProfile.quality > CamcorderProfile.QUALITY_TIME_LAPSE_QVGA) {
				mMediaRecorder.setAudioEncodingBitRate(csProfile.audioBitRate);
				mMediaRecorder.setAudioChannels(csProfile.audioChannels);
				mMediaRecorder.setAudioSamplingRate(csProfile.audioSampleRate);
				mMediaRecorder.setAudioEncoder(csProfile.audioCodec);
			}
		}

		// Step 4: Set output file
		mSavePath = getVideoOutputPath();
		
		// getCoverPath reads mSavePath, so the video path must be assigned first.
		mImagePath = getCoverPath();
		
		videoCopysModel = new VideoCopysModel();
		
		videoCopysModel.setUid(UUID.randomUUID().toString());
		
		videoCopysModel.setSourceType(getSourceType());
		
		videoCopysModel.setNickName(Constants.getUser().nickName);
		//视频文件路径
		videoCopysModel.setVideoPath(mSavePath);
		//修改时间
		videoCopysModel.setLastModify(System.currentTimeMillis());
		//视频文件名.
		String[] split = FileUtil.getFilename(mSavePath).split("[.]");
		videoCopysModel.setSongName(split[0]);
		
		// Hook runs after the base fields are filled and before recording starts, so overrides can
		// add or replace fields.
		setUpVideoCopyModel(videoCopysModel);
		
		mMediaRecorder.setOutputFile(mSavePath);

		// Step 5: Prepare the recorder
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			// release() nulls the recorder, so every later startRecord on this instance returns
			// false.
			release();
			return false;
		} catch (IOException e) {
			release();
			return false;
		}

		return true;
	}

	public String getVideoOutputPath() {
		return new File(MApplication.getInstance().getSIGHT().getPath(),
				dateFormat.format(new Date(System.currentTimeMillis())) + ".mp4")
				.getPath();
	}

	public String getCoverPath(){
		String coverName = FileUtil.getFilename(mSavePath);
		String[] split = coverName.split("[.]");
		return new File(MApplication.getInstance().getSIGHT_COVER(), split[0]+".png").getAbsolutePath();
	}
	
	@Override
	public boolean startRecord() {
		if (mMediaRecorder == null || isStarted) {
			return false;
		}
		isStarted = true;
		if (prepareVideoRecorder()) {
			try {
				mMediaRecorder.start();
			} catch (Exception e) {
				mMediaRecorder.reset();
				// The persisted flag makes this and later instances configure through setProfile;
				// the caller must call startRecord again to retry.
				PreferencesUtil.writeBoolean(PREF_SPECIAL, true);
				isStarted = false;
				mSpaceDevice = true;
				return false;
			}
			return true;
		} else {
			isStarted = false;
		}
		return false;
	}

	@Override
	public void stopRecord() {
		if (mMediaRecorder == null || !isStarted) {
			return;
		}
		isStarted = false;

		// stop recording and release camera
		try {
			// stop throws RuntimeException when no valid data was recorded; the file is then
			// deleted and saveRecord skipped.
			mMediaRecorder.stop(); // stop the recording
			saveRecord();
		} catch (RuntimeException e) {
			// 删除空文件
			FileUtil.deleteFile(new File(mSavePath));
		} finally {
			// reset returns the recorder to its initial state so the next startRecord can
			// configure it again.
			mMediaRecorder.reset();
		}
	}

	@Override
	public void saveRecord() {
		mCountDownLatch = new CountDownLatch(1);
		 new Thread(new Runnable() {
			
			@Override
			public void run() {
				File videoFile=null;
				File file=null;
				FileOutputStream out =null;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(mSavePath);
					videoFile = new File(mSavePath);
					// The time is in microseconds, so the frame is taken about 1 ms in.
					Bitmap bitmap = retriever.getFrameAtTime(1000);
					// A missing frame returns before the latch counts down, so a later dropRecord
					// waits out its full 10-second timeout.
					if(bitmap==null)
						return;
					 videoCopysModel.setVideoWidth(bitmap.getWidth());
					 videoCopysModel.setVideoHeight(bitmap.getHeight());
					file  = new File(mImagePath);
					out = new FileOutputStream(file);
					int width = 480;
					// Keeps the aspect ratio at 480 wide: a 720x1280 frame gives (1280/720)*480 =
					// 853.3, truncated to 853.
					int height = (int)((bitmap.getHeight()/(1.0f*bitmap.getWidth()))*width);
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
					scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
					if(out!=null)
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				// Both are set only once a frame was read; a later failure while writing the cover
				// still stores the model and counts down.
				if(videoFile!=null && file!=null){
					videoCopysModel.setVideoTime(FileUtil.getMediaDuration(videoFile));
					videoCopysModel.setVideoSize(videoFile.length());
					videoCopysModel.setCover(file.getAbsolutePath());
					AbsDbHelper.saveOrUpdateDBModel(videoCopysModel, false);
					mCountDownLatch.countDown();
				}
			}
		}).start();
	}
	
	@Override
	public void dropRecord(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.e(TAG, "--------------   run: drop record   -------------");
				if(mCountDownLatch!=null){
					try {
						// Waits up to 10000 ms so the save thread's row and cover exist before
						// deletion; if saveRecord never ran, the latch is null and deletion starts
						// at once.
						mCountDownLatch.await(10000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				if(videoCopysModel != null && !TextUtils.isEmpty(videoCopysModel.getVideoPath())){
					FileUtil.deleteFile(new File(videoCopysModel.getVideoPath()));
				}
				
				if(videoCopysModel != null && !TextUtils.isEmpty(videoCopysModel.getCover())){
					File file = new File(videoCopysModel.getCover());
					if(file.exists()){
						FileUtil.deleteFile(file);
					}
				}
				
				if(videoCopysModel != null){
					if(AbsDbHelper.deleteDBModel(videoCopysModel)){
						Log.e(TAG, "run: del success");
					}else{
						Log.e(TAG, "run: del fail");
					}
				}
			}
		}).start();
	}
	

	public String getSavePath() {
		return mSavePath;
	}

	@Override
	public boolean isRecording() {
		return isStarted;
	}

	@Override
	public void release() {
		if (mMediaRecorder != null) {
			// stop may throw if nothing was recorded; that is ignored so reset and release always
			// run.
			if (isStarted) {
				isStarted = false;
				try {
					mMediaRecorder.stop();
				} catch (Throwable t) {
					// just ignore
				}
			}
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		
	}

	public VideoCopysModel getVideoCopysModel() {
		return videoCopysModel;
	}

	public int getSourceType(){
		return 2;
	}
	
	public void setUpVideoCopyModel(VideoCopysModel videoCopysModel){}
	
	@Override
	public boolean isCamAvailable() {
		return true;
	}

}

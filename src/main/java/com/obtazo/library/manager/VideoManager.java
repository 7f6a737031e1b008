/*
 * Lets the user pick a video and reports its file, its duration in whole seconds and its pixel
 * size to OnGetVideoListener. getLocalVideo refreshes the cached .mp4 target through init and
 * starts the picker under GET_VIDEO. The class does not receive activity results itself, so the
 * host must pass the returned Intent to get_video_finish. That method reads the size and length
 * from extras on the Intent or from the picked URI, and setVideoCallback delivers them after
 * checking that the file exists.
 */
package com.obtazo.library.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.ToastUtil;

import java.io.File;

/**
 * 获取视频数据.
 */
public final class VideoManager {
	public interface OnGetVideoListener {
		public void onGetVideo(File file, int second, int width, int height);
	}
	/** 获取视频*/
	public static final int GET_VIDEO = 50009;
	
	/** 获取视频的路径*/
	private volatile File fileMp4;
	
	/** 引用的activity*/
	private Activity activity;
	
	/** 获取视频的监听*/
	private OnGetVideoListener onGetVideoListener;
	
	public VideoManager(Activity activity) {
		this.activity = activity;
		// fileMp4 has to be set here because init calls deleteOnExit on its previous value.
		setMP4Name();
	}
	
	public void getCameraVideo() {
		// Only replaces the cached target path; no Intent is started.
		init();
	}

	public void getLocalVideo() {
		if (init()) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
			activity.startActivityForResult(intent, GET_VIDEO);
		}
	}
	

	/**
	 * get_video_finish(获取视频完成，回调视频信息)
	 */
	public void get_video_finish(Intent data) {
		// Nothing happens when no listener is set or data is null.
		if(onGetVideoListener != null && data != null) {
			if(data.hasExtra("file")) {//自己录的视频
				// Missing extras default to 0 for width, height and second.
				int width = data.getIntExtra("width", 0);
				int height = data.getIntExtra("height",0);
				int second = data.getIntExtra("second",0);
				setVideoCallback((File)data.getSerializableExtra("file"), second, width,height);
			} else {//本地相册的视频
				Uri videoFileUri = data.getData();
				if (videoFileUri != null) {
					String[] fileColumn = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT };
					Cursor cursor = null;
					try {
						// A thrown query leaves cursor null, which sends control to the
						// MediaMetadataRetriever fallback below.
						cursor = AbsApplication.getInstance().getContentResolver().query(videoFileUri, fileColumn, null, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (cursor != null) {
						File file = null;
						long duration = 0;
						int width = 0, height = 0;
						try {
							// With an empty cursor the reads below throw and are caught, leaving
							// file null, so setVideoCallback shows the error toast.
							cursor.moveToFirst();
							int dataIndex = cursor.getColumnIndexOrThrow(fileColumn[0]);
							String picturePath = cursor.getString(dataIndex);
							file = new File(picturePath);
							duration = cursor.getLong(cursor.getColumnIndexOrThrow(fileColumn[1]));
							width = cursor.getInt(cursor.getColumnIndexOrThrow(fileColumn[2]));
							height = cursor.getInt(cursor.getColumnIndexOrThrow(fileColumn[3]));
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							cursor.close();
						}
						// DURATION is in milliseconds and integer division truncates, so 65,400 ms
						// becomes 65 seconds.
						setVideoCallback(file, (int)(duration/1000l), width , height);
					}else{
						File file = new File(videoFileUri.getPath());
						// In this fallback, a missing file or unparsable metadata ends with
						// neither a callback nor a toast.
						if(file.exists()){
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							try {
								retriever.setDataSource(file.getPath());
								// 取得视频的长度(单位为毫秒) 
								long duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
								int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
								int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
							    setVideoCallback(file, (int)(duration/1000l), width , height);
							}catch(Exception e) {
								e.printStackTrace();
							} finally {
								try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
							}
						}
					}
				}
			}
		}
	}
	
	private void setVideoCallback(File file, int second, int width, int height){
		// A missing file shows the toast even when no listener is set; an existing file with no
		// listener does nothing.
		if(file!=null  && file.exists()){
			if(onGetVideoListener!=null){
				onGetVideoListener.onGetVideo(file, (int)(second), width , height);
			}
		}else {
			ToastUtil.showErrorToast("获取视频失败");
		}
	}

	public boolean init() {
		if (AbsApplication.hasSdCard()) {
			// Marks the previous target for deletion at VM exit before a new timestamped name
			// replaces it.
			fileMp4.deleteOnExit();
			setMP4Name();
			return true;
		} else {
			ToastUtil.showErrorToast("请先插入sd卡");
			return false;
		}
	}

	private void setMP4Name() {
		// The name is unique per millisecond inside the cache path's upload folder.
		fileMp4 = new File(AbsApplication.getInstance().getCachePath() + "/upload/upload_" + System.currentTimeMillis() + ".mp4");
		if (!fileMp4.getParentFile().exists()) {
			fileMp4.getParentFile().mkdirs();
		}
	}

	public File getJPGName() {
		return fileMp4;
	}
	
	public void setOnGetVideoListener(OnGetVideoListener onGetVideoListener) {
		this.onGetVideoListener = onGetVideoListener;
	}
}

/*
 * One class serves three roles: a database row, a Gson target for box and server replies, and a
 * list item whose transient status picks the label and colour drawn for it. The persisted fields
 * say where the video lives locally and on the server, how it was made (sourceType) and its upload
 * state. Util.getVideoPathAccordingType turns videoPath plus sourceType into a local file. The
 * Status subclasses are small value objects the list swaps in as a video moves between idle,
 * waiting, syncing and uploading.
 */
package com.calsavex.funmily.model.user;

import android.graphics.Color;
import android.text.TextUtils;

import com.calsavex.funmily.abs.BaseDbModel;
import com.obtazo.library.interfaces.NotDBValue;

/**
 * A recorded video (KTV, picture-in-picture, sight, video call, courseware, exercise): a row of
 * video_copy, and the shape of the box's and the server's video JSON (Gson).
 */
public class VideoCopysModel extends BaseDbModel {

	private static final long serialVersionUID = 1L;

	public String title;
	public String songName;
	public String songId;
	public String cover;
	public String serverCover;
	public String nickName;
	public String playerId;
	public String deviceId;
	public String compositionId;
	public String courseWareId;
	public String videoPath;
	public String serverVideoPath;
	public String path;
	public String videoScreenShot;
	/** 0 KTV, 1 PIP, 2 sight, 3 video call, 4 courseware, 1000 exercise */
	public int sourceType;
	/**
	 * Boxed so a JSON reply without the key leaves it null; isUpload() reads null as false.
	 */
	public Boolean isUpload;
	/** 0 not uploaded, 1 uploading, 2 uploaded */
	public int uploadStatus;
	public int videoWidth;
	public int videoHeight;
	public long videoTime;
	public long videoSize;
	public long lastModify;

	/** What the list shows for the video now; not stored */
	@NotDBValue
	public transient Status status;

	/** Base of the list states: text, its colour, and the state number */
	public static abstract class Status {
		/**
		 * Set by the subclass constructors; Time sets none, so its name stays null until a caller
		 * assigns the date text.
		 */
		public String name;

		public String getName() {
			return name;
		}

		public abstract int getColor();

		/**
		 * State numbers in use here are 0 idle, 1 syncing, 2 waiting and 5 uploading.
		 */
		public abstract int curStatus();
	}

	/** Idle: shows the date of the video */
	public static class Time extends Status {
		public int getColor() {
			return Color.GRAY;
		}

		public int curStatus() {
			return 0;
		}
	}

	public static class Downloading extends Status {
		/**
		 * Downloading and Uploading share one colour and differ only by name and state number.
		 */
		public Downloading() {
			name = "同步中";
		}

		public int getColor() {
			return Color.rgb(0xE8, 0x43, 0x5A);
		}

		public int curStatus() {
			return 1;
		}
	}

	public static class PrepareDownload extends Status {
		public PrepareDownload() {
			name = "等待同步";
		}

		public int getColor() {
			return Color.rgb(0xFF, 0xB3, 0x00);
		}

		public int curStatus() {
			return 2;
		}
	}

	public static class Uploading extends Status {
		public Uploading() {
			name = "上传中";
		}

		public int getColor() {
			return Color.rgb(0xE8, 0x43, 0x5A);
		}

		public int curStatus() {
			return 5;
		}
	}

	public VideoCopysModel() {
		super();
	}

	/**
	 * uid is inherited from BaseDbModel; ChangeNameDialog uses it as the song cache key.
	 */
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The name the user gave it, else the song's */
	public String getSongName() {
		// For example, an empty title and a songName of Hello give Hello; once ChangeNameDialog
		// sets title, title wins.
		return TextUtils.isEmpty(title) ? songName : title;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getServerCover() {
		return serverCover;
	}

	public void setServerCover(String serverCover) {
		this.serverCover = serverCover;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setCompositionId(String compositionId) {
		this.compositionId = compositionId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public void setServerVideoPath(String serverVideoPath) {
		this.serverVideoPath = serverVideoPath;
	}

	public String getVideoScreenShot() {
		return videoScreenShot;
	}

	public void setVideoScreenShot(String videoScreenShot) {
		this.videoScreenShot = videoScreenShot;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public boolean isUpload() {
		// Unboxing only after the null check avoids a NullPointerException for rows or replies
		// without the field.
		return isUpload != null && isUpload;
	}

	/**
	 * Autoboxes, so after any call here isUpload is never null again.
	 */
	public void setUpload(boolean upload) {
		this.isUpload = upload;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public long getVideoTime() {
		return videoTime;
	}

	public void setVideoTime(long videoTime) {
		this.videoTime = videoTime;
	}

	public long getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(long videoSize) {
		this.videoSize = videoSize;
	}

	public long getLastModify() {
		return lastModify;
	}

	public void setLastModify(long lastModify) {
		this.lastModify = lastModify;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * transient also keeps status out of Java serialization, so a deserialized model arrives with
	 * a null status until this is called.
	 */
	public void setStatus(Status status) {
		this.status = status;
	}
}

/*
 * Holds a recorded song work (singer, song, file and lyric paths, upload and car flags, KTV and
 * chorus data) as plain mutable fields with getters and setters. The no-argument constructor
 * leaves most fields null. The boolean constructor fills the common string fields with empty
 * strings and the flags with defaults, so reading them returns non-null values.
 */
package com.calsavex.funmily.model.song;

import android.text.TextUtils;

import com.calsavex.funmily.abs.BaseDbModel;

public final class SongsAudioEntity extends BaseDbModel {
	private static final long serialVersionUID = -1903697555412285003L;
	public String singerId;
	public String singerName;
	public String songName;
	public String fileSize;
	public String filePath;
	public String lyricPath;
	public String playedTimes;
	public String mediaType;
	public String remark;
	public String playerId;
	public String recordtime;
	/**
	 * Flag kept as text; the boolean constructor sets it to "0", and any other value has to be set
	 * explicitly.
	 */
	public String isUpload;
	public String shareUid;
	public String songId;
	public String outFilePath; // 音频存放路径
	public String chorusJson; // 连麦json
	/**
	 * Boxed, so it is null under the no-argument constructor and false under the boolean one.
	 */
	public Boolean isChorus; // 是否是连麦
	public String isCar;
	public String userId;
	public String ktvId; // 作品ktv字符串格式
	/**
	 * ktvWifiName, ktvRoomId and frontCover start as empty strings under either constructor,
	 * because field initializers run before each constructor body.
	 */
	public String ktvWifiName = ""; // wifi连接-ktv的名字
	public String ktvRoomId = ""; // wifi连接-ktv的房间号
	public String name;
	public String nickName;
	public String frontCover = ""; // 封面图片
	public Integer parentsCount; // 音频被唱次数
	public String parentId;
	public Integer progress;
	public SongsAudioEntity(){
		
	}
	 
	/**
	 * The argument's value is never read, so true and false give the same object. uid and most
	 * string fields become "", isUpload and isCar become "0" and isChorus becomes false, while
	 * chorusJson, ktvId, name, nickName, parentsCount, parentId and progress stay null.
	 */
	public SongsAudioEntity(boolean defaultValue) {
		this.uid = "";
		this.singerId = "";
		this.singerName = "";
		this.songName = "";
		this.fileSize = "";
		this.filePath = "";
		this.lyricPath = "";
		this.playedTimes = "";
		this.mediaType = "";
		this.remark = "";
		this.playerId = "";
		this.recordtime = "";
		this.isUpload = "0";
		this.shareUid = "";
		this.songId = "";
		this.outFilePath = "";
		this.isCar = "0";
		this.userId = "";
		this.isChorus = false;
	}

	/**
	 * Never returns null: a null or empty nickName comes back as "", while the field itself keeps
	 * whatever was set.
	 */
	public String getNickName() {
		if (!TextUtils.isEmpty(nickName)) {
			return nickName;
		} else {
			return "";
		}

	}

	/**
	 * @param nickName
	 *            要设置的 nickName
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * uid is the inherited field, so these accessors read and write the same value the base class
	 * holds.
	 */
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}



	public String getSingerId() {
		return singerId;
	}

	public void setSingerId(String singerId) {
		this.singerId = singerId;
	}

	public void setFrontCover(String frontCover) {
		this.frontCover = frontCover;
	}

	public String getFrontCover() {
		return frontCover;
	}

	/**
	 * ktvId, ktvWifiName and ktvRoomId have setters only here; the fields themselves are public
	 * for reading.
	 */
	public void setKtvId(String ktvId) {
		this.ktvId = ktvId;
	}

	public void setKtvWifiName(String ktvWifiName) {
		this.ktvWifiName = ktvWifiName;
	}

	public void setKtvRoomId(String ktvRoomId) {
		this.ktvRoomId = ktvRoomId;
	}

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getLyricPath() {
		return lyricPath;
	}

	public void setLyricPath(String lyricPath) {
		this.lyricPath = lyricPath;
	}

	public String getPlayedTimes() {
		return playedTimes;
	}

	public void setPlayedTimes(String playedTimes) {
		this.playedTimes = playedTimes;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPlayerId() {
		return playerId;
	}

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	public String getRecordtime() {
		return recordtime;
	}

	public void setRecordtime(String recordtime) {
		this.recordtime = recordtime;
	}

	public String getIsUpload() {
		return isUpload;
	}

	public void setIsUpload(String isUpload) {
		this.isUpload = isUpload;
	}

	public String getShareUid() {
		return shareUid;
	}

	public void setShareUid(String shareUid) {
		this.shareUid = shareUid;
	}

	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public String getOutFilePath() {
		return outFilePath;
	}

	public void setOutFilePath(String outFilePath) {
		this.outFilePath = outFilePath;
	}

	public String getIsCar() {
		return isCar;
	}

	public void setIsCar(String isCar) {
		this.isCar = isCar;
	}

}

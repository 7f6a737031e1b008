/*
 * Parses a song record from JSON into names, size and absolute file and lyric paths, plus optional
 * accompaniment, guide and original tracks built by SongFilePathModel. When an accompaniment with
 * a path is present, its path and size replace the top-level ones. Equality and hashing use
 * songName alone.
 */
package com.calsavex.funmily.model.song;

import android.text.TextUtils;

import com.calsavex.funmily.abs.BaseDbModel;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.util.StringUtil;

import org.json.JSONObject;

public final class SongsEntity extends BaseDbModel {
	private static final long serialVersionUID = 1829119859865494026L;

	public String songName;
	public String fileSize;
	public String singerName;
	public String filePath;
	public String lyricPath;
	public long date;//创建时间
	public long updatedTime;//更新时间
	public SongFilePathModel accompaniment;//伴奏
	public SongFilePathModel guide;//导唱
	public SongFilePathModel original;//原唱
	public String songId;
	
	public SongsEntity() {
	}

	public SongsEntity(JSONObject json) {
		super(json);
		this.singerName = json.optString("singerName");
		this.songName = json.optString("songName");
		String fileSize = json.optString("fileSize");
		this.fileSize = StringUtil.ConvertNull(fileSize);
		String filePath = json.optString("filePath","").trim();
		this.updatedTime = json.optLong("updatedTime", 0);
		this.date = json.optLong("date");
		this.filePath = filePath;
		// Relative paths get Constants.mp3url prefixed after any leading slash is removed; paths
		// starting with http, and empty ones, are kept as read.
		if(!filePath.isEmpty() && !filePath.startsWith("http")){
			if (filePath.startsWith("/")) {
				filePath = filePath.substring(1);
			}
			this.filePath = Constants.mp3url + filePath;
		}
		String lyricPath = json.optString("lyricPath", "");
		lyricPath = StringUtil.ConvertNull(lyricPath).trim();
		// Same rule with Constants.lrcurl, for example "/a.lrc" becomes lrcurl + "a.lrc".
		if(!lyricPath.isEmpty() && !lyricPath.startsWith("http")){
			if (lyricPath.startsWith("/")) {
				lyricPath = lyricPath.substring(1);
			}
			this.lyricPath = Constants.lrcurl + lyricPath;
		}else{
			this.lyricPath = lyricPath;
		}
		
		if(json.has("accompaniment")) {
			JSONObject jData = json.optJSONObject("accompaniment");
			if(jData != null) {
				if(jData.has("filePath")) {
					accompaniment = new SongFilePathModel(jData);
					// The accompaniment path overrides the top-level one. Its size replaces
					// fileSize only when non-zero, so 1024 gives "1024" while 0 keeps the earlier
					// value.
					if(accompaniment != null && !TextUtils.isEmpty(accompaniment.filePath)){
						this.filePath = accompaniment.filePath;
						this.fileSize = accompaniment.fileSize != 0 ? "" + accompaniment.fileSize : this.fileSize ;
					}
				}
			}
		}
		
		// guide and original stay null unless their object exists and has a filePath key.
		if(json.has("guide")) {
			JSONObject jData = json.optJSONObject("guide");
			if(jData != null) {
				if(jData.has("filePath")) {
					guide = new SongFilePathModel(jData);
				}
			}
		}
		
		if(json.has("original")) {
			JSONObject jData = json.optJSONObject("original");
			if(jData != null) {
				if(jData.has("filePath")) {
					original = new SongFilePathModel(jData);
				}
			}
		}
		
	}

	/**
	 * False for a null or empty path, and for the default lyric file, matched case-insensitively.
	 */
	public boolean hasLyric() {
		return lyricPath != null && lyricPath.length() != 0
				&& !lyricPath.toLowerCase().endsWith("lrc/default.lrcx");//结尾不是这种情况
	}

	@Override
	public int hashCode() {
		// Hashes only songName, matching equals, so two songs with the same name but different ids
		// compare equal and share a hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((songName == null) ? 0 : songName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SongsEntity other = (SongsEntity) obj;
		if (songName == null) {
			if (other.songName != null)
				return false;
		} else if (!songName.equals(other.songName))
			return false;
		return true;
	}
	
	public boolean isNoMusic(){
		// True only when songId equals this fixed literal; a null songId gives false.
		return "ffffffffffffffffffffff0".equals(songId);
	}
}

/*
 * Caches cover-image data for a song work, filled from a VideoCopysModel.
 */
package com.calsavex.funmily.model.song;

import com.calsavex.funmily.abs.BaseDbModel;
import com.calsavex.funmily.model.user.VideoCopysModel;

public class SongImgCacheEntity extends BaseDbModel{
	
	public int sourceType;
	public String local_cover_path;//本地图片、视频或形象封面
	public String server_cover_path;
	public String playerId;//所属玩家uid
	public String origin_name;//原始图片(视频或形象封面)的名称
	public String revised_name;//经过修正后的图片(视频或形象封面)的名称
	public String fileId;
	
	public SongImgCacheEntity(){
		
	}
	
	public SongImgCacheEntity(VideoCopysModel videoCopysModel){
		setVideoCopyModel(videoCopysModel);
	}
	
	/**
	 * Copies cover, source type, player id, song name and uid from the argument, which must be
	 * non-null; server_cover_path, revised_name and fileId are left unchanged, and a repeat call
	 * overwrites the five copied fields.
	 */
	public void setVideoCopyModel(VideoCopysModel videoCopysModel){
		local_cover_path = videoCopysModel.cover;
		sourceType = videoCopysModel.getSourceType();
		playerId = videoCopysModel.playerId;
		origin_name = videoCopysModel.songName;
		uid = videoCopysModel.getUid();
	}

}

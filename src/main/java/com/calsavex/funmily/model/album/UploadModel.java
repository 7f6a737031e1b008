/*
 * Bundles the inputs for one image upload job with its progress, a failure flag and a per-job id.
 */
package com.calsavex.funmily.model.album;

import com.obtazo.library.abs.AbsModel;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 将上传图片的一些基本数据封装在这个类中，包括上传的中文名称，上传的Mp3文件名称等等
 */
public class UploadModel extends AbsModel {
	public ArrayList<String> files_path = new ArrayList<String>();
	public String templateId; // 使用模板ID
	public String mp3Name; // 使用MP3名称
	public String albumName; // 相册名称
	public String lyricFilePath; // 歌词文件路径
	public String m4aPath; // 音乐文件路径
	public String fileExt;
	public String imageExts;
	public String playerId;
	public int percent;
	public String filePath;

	public String uid; // 使用随机生成的UID区分每一个不同的上传
	public boolean isFailed;

	public UploadModel(ArrayList<String> files_path, String templateId,
			String mp3Name, String albumName, String lyricFilePath,
			String m4aPath, String fileExt, String imageExts, String playerId,
			String filePath) {
		super();
		// Stores the caller's list reference itself, so later changes to that list show up here
		// too.
		this.files_path = files_path;
		this.templateId = templateId;
		this.mp3Name = mp3Name;
		this.albumName = albumName;
		this.lyricFilePath = lyricFilePath;
		this.m4aPath = m4aPath;
		this.fileExt = fileExt;
		this.imageExts = imageExts;
		this.playerId = playerId;
		// Progress starts at 0 for every new job.
		this.percent = 0;
		// Each instance gets a fresh random UUID, so two jobs built from identical arguments still
		// get different uids.
		this.uid = UUID.randomUUID().toString();
		this.filePath = filePath;
	}

}

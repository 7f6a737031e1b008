/*
 * Keeps metadata for locally recorded songs in table_localrecord, ordered newest recordtime first.
 * The list queries load every row and check each entry's file on disk. Rows whose file is gone are
 * deleted from the table while reading, so calling them also prunes the table.
 */
package com.calsavex.funmily.activity.dbhelper;

import com.calsavex.funmily.abs.BaseDbHelper;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.model.song.SongsAudioEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地录制歌曲 信息表
 * 
 */
public final class LocalRecordDbHelper extends BaseDbHelper<SongsAudioEntity> {
	public LocalRecordDbHelper()
	{
		super();
	}
	@Override
	protected String getTabName() {
		return "table_localrecord";
	}
	
	public SongsAudioEntity querryByShareId(String shareId){
		Map<String, Object> byWhereFields = new HashMap<String, Object>();
		byWhereFields.put("shareUid", shareId);
		// Matches the shareUid column. When several rows share the id only the first returned is
		// used, and no match gives null.
		List<SongsAudioEntity> songsAudioEntities = search(byWhereFields, null,null);
		if(songsAudioEntities == null || songsAudioEntities.size()==0){
			return null;
		}
		return songsAudioEntities.get(0);
		
	}
	
	public List<SongsAudioEntity> queryAll() {
		List<SongsAudioEntity> infoesAllLis = super.query();
		List<SongsAudioEntity> infoesLis = new ArrayList<SongsAudioEntity>();
		if(infoesAllLis!=null){
			File fi = null;
			for(SongsAudioEntity aInf : infoesAllLis){
				fi = new File(aInf.getFilePath());
				LogUtil.i("nero", fi.getPath()+":"+fi.exists());
				// A missing file deletes its row here, so the returned list holds only entries
				// whose file exists.
				if(!fi.exists()){
					delete(aInf);
				}else{
					infoesLis.add(aInf);
				}
			}
		}
		
		return infoesLis;
	}

	public List<SongsAudioEntity> queryM4a() {
		List<SongsAudioEntity> infoesAllLis = super.query();
		List<SongsAudioEntity> infoesLis = new ArrayList<SongsAudioEntity>();
		if(infoesAllLis!=null){
			File fi = null;
			for(SongsAudioEntity aInf : infoesAllLis){
				// 只取m4a格式且非合唱的音频
				if(!aInf.getFilePath().endsWith(".m4a")||(aInf.isChorus!=null&&aInf.isChorus)){
					continue;
				}
				fi = new File(aInf.getFilePath());
				LogUtil.i("nero", fi.getPath()+":"+fi.exists());
				if(!fi.exists()){
					delete(aInf);
				}else{
					infoesLis.add(aInf);
				}
			}
		}
		
		return infoesLis;
	}
	@Override
	protected String getDefaultOrderBy() {
		return "recordtime desc";
	}

}

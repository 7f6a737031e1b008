/*
 * Reads cached song image entries from the SongsCache table, filtered by the sourceType column,
 * which holds its codes as strings. Each named query fixes one code, and queryBySourcetype accepts
 * any code as an int.
 */
package com.calsavex.funmily.activity.dbhelper;

import com.calsavex.funmily.model.song.SongImgCacheEntity;
import com.obtazo.library.abs.AbsDbHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 存储歌曲图片缓存
 * 
 * 
 */
public class SongsCacheDbHelper extends AbsDbHelper<SongImgCacheEntity> {

	public SongsCacheDbHelper()
	{
		super();
	}

	public List<SongImgCacheEntity> queryBySourcetype(int sourcetype) {
		Map<String, Object> where = new HashMap<>();
		where.put("sourceType", "" + sourcetype);
		// The int is turned into its decimal string to match the stored form, so
		// queryBySourcetype(2) builds the same filter as querySight's "2".
		List<SongImgCacheEntity> qy = query(where);

		return qy;
	}
	
	public List<SongImgCacheEntity> queryPip(){
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("sourceType", "1");
		List<SongImgCacheEntity> qy = query(where);
		return qy;
	}
	public List<SongImgCacheEntity> queryKtv(){
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("sourceType", "0");
		List<SongImgCacheEntity> qy = query(where);
		return qy;
	}
	public List<SongImgCacheEntity> querySight(){
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("sourceType", "2");
		List<SongImgCacheEntity> qy = query(where);
		return qy;
	}
	
	/**
	 * 查询视频通话歌曲缓存数据
	 * @return
	 */
	public List<SongImgCacheEntity> queryVideoCall(){
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("sourceType", "3");
		// Uses code "3"; VideoCopyDbHelper pairs these cache rows with both its code 3 and code 4
		// video lists.
		List<SongImgCacheEntity> qy = query(where);
		return qy;
	}

	@Override
	protected String getTabName() {
		return "SongsCache";
	}

}

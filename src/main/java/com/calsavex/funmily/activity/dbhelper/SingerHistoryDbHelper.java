/*
 * Records recently viewed singers in singer_history and stamps each save with the current time, so
 * queries ordered newest first return the most recently touched singers.
 */
package com.calsavex.funmily.activity.dbhelper;

import com.calsavex.funmily.abs.BaseDbHelper;
import com.calsavex.funmily.model.song.SingerEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingerHistoryDbHelper extends BaseDbHelper<SingerEntity> {

	@Override
	protected String getTabName() {
		return "singer_history";
	}

	public SingerHistoryDbHelper() {
		super();
	}

	public SingerHistoryDbHelper(final String userId) {
		super(userId);
	}

	public boolean saveOrUpdateSinger(SingerEntity singer,
			boolean needTransaction) {
		// Stamping before the save is what moves a re-saved singer to the top under the
		// lastUpdateTime desc ordering.
		singer.lastUpdateTime = System.currentTimeMillis();
		return super.saveOrUpdate(singer, needTransaction);
	}

	/**
	 * 获取指定的分类歌手列表 根据更新时间倒排序 默认取20个
	 * 
	 * @param categoryId
	 * @return
	 */
	public List<SingerEntity> querySingerByCategoryId(String categoryId) {
		Map<String, Object> byWhere = new HashMap<String, Object>();
		byWhere.put("categoryId", categoryId);
		// Offset 0 and 20 rows give at most the 20 newest singers of that category.
		return this.query(byWhere, 0, 20);
	}

	@Override
	protected String getDefaultOrderBy() {
		// 默认返回的先后排列顺序 可根据自己需要修改
		return "lastUpdateTime desc";
	}

}

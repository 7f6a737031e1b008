/*
 * Stores discovered music-box device records in the box_devices table keyed by deviceId, with a
 * lookup by device id and an insert that is skipped when a record with that id already exists.
 */
package com.calsavex.funmily.activity.dbhelper;

import com.calsavex.funmily.abs.BaseDbHelper;
import com.calsavex.funmily.model.box.UdpReceiveModel;

import java.util.HashMap;
import java.util.Map;

/**
 * @descprition 音乐盒设置
 */
public class BoxDeviceDbHelper extends BaseDbHelper<UdpReceiveModel> {
	public BoxDeviceDbHelper()
	{
		super();
	}
	
	@Override
	protected String getIdName() {
		return "deviceId";
	}

	@Override
	protected String getTabName() {
		return "box_devices";
	}
	
	public UdpReceiveModel queryLastModifyTimeByDeviceId(String deviceId)
	{
		Map<String, Object> bywhereFields = new HashMap<>();
		bywhereFields.put("deviceId", deviceId);
		return queryOne(bywhereFields);
	}
	
	/**
	 * 只有不存在才保存
	 * @param info
	 */
	public void save(UdpReceiveModel info)
	{
		// A device whose id is already stored is left as it is, so this method never overwrites an
		// existing row.
		UdpReceiveModel lastInfo = queryOne(info.deviceId);
		if (lastInfo == null) {
			save(info, false);
		}
	}

}

/*
 * Persists a single splash-screen record in splash_info, with an autoincremented uid, and stores
 * its pages in t_splash_page through SplashPageDbHelper. Saving empties both tables first. Reading
 * takes the first info row and attaches every stored page to it.
 */
package com.calsavex.funmily.activity.dbhelper;

import com.calsavex.funmily.abs.BaseDbHelper;
import com.calsavex.funmily.model.SplashInfoModel;
import com.calsavex.funmily.model.SplashPageModel;

import java.util.ArrayList;

public class SplashInfoDbHelper extends BaseDbHelper<SplashInfoModel>{

	@Override
	protected String getIdName() {
		return "uid";
	}
	
	@Override
	protected boolean needAutoincrement() {
		// Whatever the base returns, autoincrement is always enabled for this table.
		super.needAutoincrement();
		return true;
	}

	@Override
	protected String getTabName() {
		return "splash_info";
	}

	public SplashInfoDbHelper() {
		super();
	}

	/**
	 * Only one splash record is kept: both the info table and the page table are emptied before
	 * the new info and its pages are saved.
	 */
	public long  saveOrUpdateSplashInfo(SplashInfoModel info, boolean needTransaction) {
		super.deleteAll();
		SplashPageDbHelper splashPageDbHelper=new SplashPageDbHelper();
		splashPageDbHelper.deleteAll();
		// The returned value comes from saving the info row alone; the outcome of the page save is
		// not part of it.
		long flag = save(info, needTransaction);
		if (info.pageInfo != null) {
			splashPageDbHelper.saveOrUpdate(info.pageInfo, needTransaction);
		}
		close();
		return flag;
	}
	
	public SplashInfoModel searchOne() {
		ArrayList<SplashInfoModel> arrayList = (ArrayList<SplashInfoModel>)query();
		close();
		if(arrayList==null||arrayList.size()==0){
			return null;
		}
		SplashInfoModel model = arrayList.get(0);
		SplashPageDbHelper splashPageDbHelper=new SplashPageDbHelper();
		// searchAll returns null when the page table is empty, so pageInfo can end up null here.
		ArrayList<SplashPageModel> ps = splashPageDbHelper.searchAll();
		model.pageInfo = ps;
		return model;
		
	}
}

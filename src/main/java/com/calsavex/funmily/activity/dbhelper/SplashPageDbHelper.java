/*
 * Stores splash pages in t_splash_page. searchAll closes the helper after reading and returns all
 * rows, or null rather than an empty list.
 */
package com.calsavex.funmily.activity.dbhelper;

import com.calsavex.funmily.abs.BaseDbHelper;
import com.calsavex.funmily.model.SplashPageModel;

import java.util.ArrayList;

public class SplashPageDbHelper extends BaseDbHelper<SplashPageModel>{

	public SplashPageDbHelper() {
		super();
	}

	public SplashPageDbHelper(final String userId) {
		super(userId);
	}

	public ArrayList<SplashPageModel> searchAll() {
		ArrayList<SplashPageModel> arrayList = (ArrayList<SplashPageModel>)query();
		close();
		if(arrayList==null||arrayList.size()==0){
			return null;
		}
		return arrayList;
	}

	@Override
	protected String getTabName() {
		return "t_splash_page";
	}

}

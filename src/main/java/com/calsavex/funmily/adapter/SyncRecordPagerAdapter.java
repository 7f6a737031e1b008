/*
 * Supplies five fixed tabs: a photo album fragment, then four SongsOperatingCenterFragment pages
 * whose PARAM_TYPE is 4, 0, 1 and 3 in tab order. The fragments are built once with the adapter,
 * and getItem and getPageTitle map positions to them by hand.
 */
package com.calsavex.funmily.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.calsavex.funmily.Fragment.BoxAlbumPhotosFragment;
import com.calsavex.funmily.Fragment.SongsOperatingCenterFragment;

public final class SyncRecordPagerAdapter extends FragmentPagerAdapter {
	SongsOperatingCenterFragment typeZeroFragment = new SongsOperatingCenterFragment();
	SongsOperatingCenterFragment typeOneFragment = new SongsOperatingCenterFragment();
	SongsOperatingCenterFragment typeThreeFragment = new SongsOperatingCenterFragment();
	SongsOperatingCenterFragment typeFourFragment = new SongsOperatingCenterFragment();
	BoxAlbumPhotosFragment photo = new BoxAlbumPhotosFragment();
	/**
	 * Each fragment gets its own Bundle with its type under PARAM_TYPE, which the fragment reads
	 * to choose what it lists.
	 */
	public SyncRecordPagerAdapter(FragmentManager fm) {
		super(fm);
		Bundle args = new Bundle();
		args.putInt("PARAM_TYPE", 0);
		typeZeroFragment.setArguments(args);
		Bundle args1 = new Bundle();
		args1.putInt("PARAM_TYPE", 1);
		typeOneFragment.setArguments(args1);
		Bundle args2 = new Bundle();
		args2.putInt("PARAM_TYPE", 3);
		typeThreeFragment.setArguments(args2);
		Bundle args3 = new Bundle();
		args3.putInt("PARAM_TYPE", 4);
		typeFourFragment.setArguments(args3);

	}

	@Override
	public Fragment getItem(int position) {
		if(position==0){
			return photo;
		}else if(position==1){
			return typeFourFragment;
		}else if(position==2){
			return typeZeroFragment;
		}else if(position ==3){
			return typeOneFragment;
		}else if(position==4){
			return typeThreeFragment;
		}
		return typeThreeFragment;
	}

	@Override
	public int getCount() {
		// Must match the cases in getItem and getPageTitle.
		return 5;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return "照片";
		case 1:
			return "课件视频";
		case 2:
			return "演唱汇";
		case 3:
			return "画中画";
		case 4:
			return "视频通话";
		}
		// Positions outside 0 to 4 get no title.
		return null;
	}
}

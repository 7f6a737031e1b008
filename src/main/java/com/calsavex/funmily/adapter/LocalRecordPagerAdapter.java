/*
 * Serves a pager with two fixed pages. Both fragments are built once in the constructor, and each
 * gets an empty argument bundle. getItem returns those same instances on every call, and getCount
 * and getPageTitle describe the same two tabs.
 */
package com.calsavex.funmily.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.calsavex.funmily.Fragment.LocalDownloadRecordFragments;
import com.calsavex.funmily.Fragment.LocalRecordFragments;

/**
 * fragment view pager adapter
 **/
public final class LocalRecordPagerAdapter extends FragmentPagerAdapter{

    LocalRecordFragments recordFragment;
    LocalDownloadRecordFragments downloadRecordFragment;

    public LocalRecordPagerAdapter(FragmentManager fm) {
        super(fm);
        recordFragment = new LocalRecordFragments();
        Bundle recordingArguments = new Bundle();
        recordFragment.setArguments(recordingArguments);

        downloadRecordFragment =new LocalDownloadRecordFragments();
        Bundle localRecordArguments = new Bundle();
        downloadRecordFragment.setArguments(localRecordArguments);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 returns the download fragment, not only position 1.
        if (position == 0) {
            return recordFragment;
        }
        return downloadRecordFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "小视频";
            case 1:
                return "作品";
        }
        // Positions outside 0 and 1 get no title.
        return null;
    }

}

/*
 * Pager adapter with five fixed pages: one LocalRecordFragments and four
 * LocalDownloadRecordFragments that differ only in their "PARAM_TYPE" argument. Every fragment is
 * built once in the constructor and getItem returns those same instances; each position also has a
 * fixed title.
 */
package com.calsavex.funmily.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.calsavex.funmily.Fragment.LocalDownloadRecordFragments;
import com.calsavex.funmily.Fragment.LocalRecordFragments;

public class VideoViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * One instance per page, named by the "PARAM_TYPE" value it receives.
     */
    private Fragment localRecordFragment, downloadRecordFragmentType3, downloadRecordFragmentType4, downloadRecordFragmentType0, downloadRecordFragmentType1;

    public VideoViewPagerAdapter(FragmentManager fm) {
        super(fm);
        localRecordFragment = new LocalRecordFragments();


        // Arguments are set on each fragment before it is handed out; the types used are 4, 0, 1
        // and 3.
        downloadRecordFragmentType4 = new LocalDownloadRecordFragments();
        Bundle bundle4 = new Bundle();
        bundle4.putInt("PARAM_TYPE", 4);
        downloadRecordFragmentType4.setArguments(bundle4);


        downloadRecordFragmentType0 = new LocalDownloadRecordFragments();
        Bundle bundle0 = new Bundle();
        bundle0.putInt("PARAM_TYPE", 0);
        downloadRecordFragmentType0.setArguments(bundle0);

        downloadRecordFragmentType1 = new LocalDownloadRecordFragments();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("PARAM_TYPE", 1);
        downloadRecordFragmentType1.setArguments(bundle1);

        downloadRecordFragmentType3 = new LocalDownloadRecordFragments();
        Bundle bundle3 = new Bundle();
        bundle3.putInt("PARAM_TYPE", 3);
        downloadRecordFragmentType3.setArguments(bundle3);

    }

    @Override
    public Fragment getItem(int position) {
        // Pages 1 to 4 map to types 4, 0, 1 and 3 in that order; any position outside 0–4 falls
        // back to the local fragment.
        if (position == 0) {// 本地视频
            return localRecordFragment;
        } else if (position == 1) {//课件视频
            return downloadRecordFragmentType4;
        } else if (position == 2) {//演唱汇视频
            return downloadRecordFragmentType0;
        } else if (position == 3) {//画中画视频
            return downloadRecordFragmentType1;
        } else if (position == 4) {//视频通话视频
            return downloadRecordFragmentType3;
        }
        return localRecordFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "小视频";
            case 1:
                return "课件视频";
            case 2:
                return "演唱汇";
            case 3:
                return "画中画";
            case 4:
                return "视频通话";
        }
        // Positions outside 0–4 take the superclass title.
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        // Matches the five positions handled by getItem and getPageTitle.
        return 5;
    }
}

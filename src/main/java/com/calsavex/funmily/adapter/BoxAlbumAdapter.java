/*
 * Supplies a two-page pager whose pages are two instances of the same fragment class, told apart
 * only by the "PARAM_TYPE" argument (image or video). Both fragments are built once in the
 * constructor, so getItem hands back the same instances on each call.
 */
package com.calsavex.funmily.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.calsavex.funmily.Fragment.BoxAlbumPhotosFragment;

public class BoxAlbumAdapter extends FragmentPagerAdapter {

    BoxAlbumPhotosFragment photosFragment;
    BoxAlbumPhotosFragment videoFragment;

    public BoxAlbumAdapter(FragmentManager fm) {
        super(fm);
        photosFragment = new BoxAlbumPhotosFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putString("PARAM_TYPE", "TYPE_IMAGE");
        photosFragment.setArguments(bundle1);

        videoFragment = new BoxAlbumPhotosFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putString("PARAM_TYPE", "TYPE_VIDEO");
        videoFragment.setArguments(bundle2);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 1 gives the video fragment; position 0 and any other value fall back to the
        // photo fragment.
        if (position == 0) {
            return photosFragment;
        } else if (position == 1) {
            return videoFragment;
        }
        return photosFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}

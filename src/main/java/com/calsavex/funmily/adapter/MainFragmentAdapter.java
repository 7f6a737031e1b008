/*
 * Creates the four main tab fragments lazily and caches them in a SparseArray keyed by position.
 * Repeated getItem calls for one position return the same instance instead of building a new
 * fragment each time.
 */
package com.calsavex.funmily.adapter;

import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.calsavex.funmily.Fragment.LivingRoomFragment;
import com.calsavex.funmily.Fragment.LocalVideoFragment;
import com.calsavex.funmily.Fragment.MyInfoFragment;
import com.calsavex.funmily.Fragment.PhotoAlbumFragment;
import com.obtazo.library.abs.AbsFragment;

public class MainFragmentAdapter extends FragmentPagerAdapter {

    /**
     * An entry is written the first time its position is requested and is never removed.
     */
    private final SparseArray<AbsFragment> list = new SparseArray<>();

    public MainFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public AbsFragment getItem(int position) {
        AbsFragment fragment = list.get(position);
        if (fragment == null) {
            // A position outside 0 to 3 matches no case, so null is stored and returned for it;
            // getCount limits the pager to these four.
            switch (position) {
                case 0:
                    fragment = new LivingRoomFragment();
                    break;
                case 1:
                    fragment = new LocalVideoFragment();
                    break;
                case 2:
                    fragment = new PhotoAlbumFragment();
                    break;
                case 3:
                    fragment = new MyInfoFragment();
                    break;
            }
            list.put(position, fragment);
        }


        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

}

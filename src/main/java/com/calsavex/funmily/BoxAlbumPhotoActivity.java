/*
 * Shows a full-screen, swipeable gallery of box album photos passed in by the launching intent,
 * with a one-based position counter in the title. The intent supplies the photo list, the start
 * index and a type string, and the list is shared by reference with the pager adapter. The select
 * icon opens a BoxAlbumDialog for the photo on screen. A broadcast with the delete action removes
 * the photo whose uid matches and refreshes both the adapter and the counter. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.calsavex.funmily;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.dialog.BoxAlbumDialog;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsPagerAdapter;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.widget.OverScrollViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BoxAlbumPhotoActivity extends AbsActivity implements View.OnClickListener
{
    private FrameLayout           mFl;
    private ImageView             mBtnTitleLeft;
    private TextView              mTvTitle;
    private ImageView mTvSelect;
    private OverScrollViewPager   mVp;
    /**
     * This is the same list the adapter holds, so removals made by the delete receiver change the
     * pages.
     */
    private ArrayList<BoxAlbumPhotoModel>      mData;
    private int                   mPos  = 0;
    private PagerAdapter          mAdapter;
    public static final String PARAM_POSITION = "PARAM_POSITION";
    public static final String PARAM_DATA = "PARAM_DATA";
    public static final String PARAM_TYPE = "PARAM_TYPE";
    /**
     * Overwritten in onCreate from PARAM_TYPE, which leaves it null if that extra is absent; the
     * select dialog is always given a fixed type string instead.
     */
    private String mType = "TYPE_IMAGE";
    public static final String TAG = "BoxAlbumPhotoActivity";
    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.activity_box_album_photo);
        // Callers must supply PARAM_DATA, because the title line below reads its size.
        mData = getIntent().getParcelableArrayListExtra(PARAM_DATA);
        mPos = getIntent().getIntExtra(PARAM_POSITION, 0);
        mType = getIntent().getStringExtra(PARAM_TYPE);

        findViews();

        mAdapter = new ImageViewPagerAdapter(mData);
        // The counter is one-based, so index 0 of 5 photos shows 1/5.
        mTvTitle.setText((mPos + 1) + "/" + mData.size());
        mVp.setAdapter(mAdapter);
        mVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                mTvTitle.setText((position + 1) + "/" + mData.size());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        // false skips the scroll animation, so the pager opens directly on the requested photo.
        mVp.setCurrentItem(mPos, false);

        // This is the same action string the delete receiver checks; onDestroy unregisters the
        // receiver.
        IntentFilter intentFilter=new IntentFilter("ACTION_DELETE_PARAM_DELETE_ID");
        getActivity().registerReceiver(mDeleteItemReceiver,intentFilter);
    }

    private void findViews()
    {
        mFl = (FrameLayout) findViewById(R.id.fl);
        mBtnTitleLeft = (ImageView) findViewById(R.id.btn_title_left);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvSelect = (ImageView) findViewById(R.id.tv_select);
        mTvSelect.setOnClickListener(this);
        mVp = (OverScrollViewPager) findViewById(R.id.vp);

        mBtnTitleLeft.setOnClickListener(this);

    }

    @Override
    public void onClick(View pV)
    {
        if(pV == mBtnTitleLeft)
        {
            finish();
        } else if (pV == mTvSelect) {

            Log.e(TAG, "onClick: mtv select" );
            // The dialog gets the model at the pager's current index, so it acts on the photo on
            // screen.
            BoxAlbumDialog delDialog=new BoxAlbumDialog(getActivity(), 0,mData.get(mVp.getCurrentItem()), "TYPE_IMAGE");
            delDialog.setCancelable(true);
            delDialog.show();
        }
    }

    /**
     * Recycles page views: destroyItem puts released ImageViews into mViewCache and
     * instantiateItem reuses them before creating new ones, so the number of views stays small
     * however long the list is.
     */
    private static class ImageViewPagerAdapter extends AbsPagerAdapter
    {
        private ArrayList<ImageView> mViewCache;

        private List<BoxAlbumPhotoModel> mData;

        public ImageViewPagerAdapter(List<BoxAlbumPhotoModel> pData)
        {
            mData = pData;
            mViewCache = new ArrayList<>();
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object instantiateItem(ViewGroup pContainer, int pPosition)
        {
            ImageView imageView;
            if (mViewCache.size() == 0)
            {
                imageView = new ImageView(pContainer.getContext());

                ViewPager.LayoutParams params = new ViewPager.LayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else
            {
                imageView = mViewCache.remove(0);
            }
            pContainer.addView(imageView);
            // The image loads asynchronously into the view, so the page can appear before its
            // photo.
            AsyncImageManager.downloadAsync(imageView, Util.appendBoxAddress(Util.appendBoxAddress(mData.get(pPosition).getShortFilePath())));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup pContainer, int pPosition, Object pObject)
        {
            pContainer.removeView((View) pObject);
            mViewCache.add((ImageView) pObject);
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the registration made in onCreate.
        getActivity().unregisterReceiver(mDeleteItemReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mDeleteItemReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_DELETE_PARAM_DELETE_ID")) {
                // Ignores broadcasts that arrive before setup or after every photo is gone.
                if (mAdapter == null || mData == null || mData.size() == 0) {
                    return;
                }
                // Only the first photo with a matching uid is removed; an unknown uid removes
                // nothing but still rebuilds the title.
                String uid = intent.getExtras().getString("PARAM_ID");
                for (Iterator<BoxAlbumPhotoModel> it = mData.iterator(); it.hasNext(); ) {
                    BoxAlbumPhotoModel delItem = it.next();
                    if (delItem.uid.equals(uid)) {
                        it.remove();
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }

                // Rebuilt from the pager's current index and the new size; for example, deleting
                // from 5 photos while at index 2 shows 3/4.
                mTvTitle.setText((mVp.getCurrentItem() + 1) + "/" + mData.size());
            }
        }
    };
}

/*
 * Shows sync records as a tabbed ViewPager whose pages come from SyncRecordPagerAdapter. A
 * control-title panel can take the pager's place: showControlText swaps the pager container for
 * the text panel, and hideControlText swaps it back. Any page change first restores the pager, and
 * an album-photos page is also reset to its normal, non-select state. Activity results go to the
 * fragment at the current pager position and then to the share SDK. A fling that starts inside the
 * pager on a later page is left to the pager.
 */
package com.calsavex.funmily.activity.my;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.Fragment.BoxAlbumPhotosFragment;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.adapter.SyncRecordPagerAdapter;
import com.obtazo.library.util.MotionEventUtil;
import com.umeng.socialize.UMShareAPI;

public final class SyncRecordActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private TabLayout tabLayout;

    private ViewPager viewPager;
    private SyncRecordPagerAdapter adapter;
    private TextView mControlTitle;
    private View mFlVpContainer;
    private View mFlControlTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setshowFloatWindow(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_record);
        init();
        initListeners();
    }


    private void init() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(android.R.id.tabs);
        View leftBtn = findViewById(R.id.btn_title_left);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHasFinishAnimation(true);
                finish();
            }
        });

        // The adapter is kept in a field so that onActivityResult and onPageSelected can look up
        // fragments by pager position.
        viewPager.setAdapter(adapter = new SyncRecordPagerAdapter(getFragmentManager()));
        viewPager.setOnPageChangeListener(this);
        // One colour drives both the selected tab text and the indicator, and unselected tabs use
        // the dark text colour.
        int activeColor = Color.parseColor("#2EAAC9");
        tabLayout.setTabTextColors(Color.parseColor("#151515"), activeColor);
        tabLayout.setSelectedTabIndicatorColor(activeColor);
        // Must come after setAdapter, because the tabs are built from the adapter attached to the
        // pager at this point.
        tabLayout.setupWithViewPager(viewPager);
        mControlTitle = (TextView) findViewById(R.id.tv_control_title);
        mFlVpContainer = findViewById(R.id.fl_vp);
        mFlControlTitle = findViewById(R.id.fl_control_title);

    }

    /**
     * Hides the whole pager container (GONE, so it takes no space) and shows the text panel in its
     * place, until hideControlText or a page change restores it.
     */
    public void showControlText(String text) {
        mFlVpContainer.setVisibility(View.GONE);
        mFlControlTitle.setVisibility(View.VISIBLE);
        mControlTitle.setText(text);
    }

    public void hideControlText() {
        mFlVpContainer.setVisibility(View.VISIBLE);
        mFlControlTitle.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment at the current pager position receives the result, so a result meant
        // for another page is not passed on; the share SDK then gets the same result.
        adapter.getItem(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        //解决viewpager 和滑动手势冲突
        if (MotionEventUtil.inView(viewPager, e1) && viewPager.getCurrentItem() > 0) {
            // Inside the pager, on any page after index 0, the fling is not consumed here, so the
            // pager's own swipe wins. On page 0, or outside the pager, the base class handles the
            // fling as usual.
            return false;
        } else {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    /**
     * 切换页面时恢复相册页的普通状态
     *
     * @param position
     */
    @Override
    public void onPageSelected(int position) {
        // Restored first, so a control text shown for the previous page never stays over the newly
        // selected page.
        hideControlText();
        Fragment f = adapter.getItem(position);
        // Only the album-photos page keeps normal and select state, so only it is reset; other
        // page types are left as they are.
        if (f instanceof BoxAlbumPhotosFragment) {
            BoxAlbumPhotosFragment albumFragment = (BoxAlbumPhotosFragment) f;
            albumFragment.normalStatus();
            albumFragment.setSelectStatus(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void initListeners() {
    }


}

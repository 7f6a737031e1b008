/*
 * Hosts a tabbed pager of video pages under two title buttons: one opens the recorder screen for a
 * result, and the other opens the video call screen. Any page change, and any hiding of this
 * fragment, stops playback in every page that can stop video. A result from the recorder request
 * switches to the first page, and results with other request codes go to the page now shown.
 */
package com.calsavex.funmily.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.SightActivity;
import com.calsavex.funmily.activity.call.VideoCallActivity;
import com.calsavex.funmily.adapter.VideoViewPagerAdapter;
import com.calsavex.funmily.util.VideoStoppableFragment;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.widget.OverScrollViewPager;

public class LocalVideoFragment extends AbsFragment implements View.OnClickListener, ViewPager.OnPageChangeListener, VideoStoppableFragment {


    private TabLayout tabLayout;
    private OverScrollViewPager video_view_pager;
    private VideoViewPagerAdapter adapter;
    /**
     * Request code for the recorder screen; onActivityResult uses it to tell that result apart
     * from results meant for child pages.
     */
    public static final int REQUESTCODE = 10086;
    private TextView tv_title_shooting_video;
    private TextView tv_title_video_call;

    @Override
    protected void init() {

        video_view_pager = (OverScrollViewPager) findViewById(R.id.video_view_pager);
        video_view_pager.setOnPageChangeListener(this);
        tv_title_shooting_video = (TextView) findViewById(R.id.tv_title_shooting_video);
        tv_title_video_call = (TextView) findViewById(R.id.tv_title_video_call);

        tabLayout = (TabLayout) findViewById(android.R.id.tabs);

        adapter = new VideoViewPagerAdapter(getChildFragmentManager());
        video_view_pager.setAdapter(adapter);

        // The tabs take their count and titles from the pager adapter set just above.
        tabLayout.setupWithViewPager(video_view_pager);

    }

    @Override
    protected void initListeners() {
        tv_title_video_call.setOnClickListener(this);
        tv_title_shooting_video.setOnClickListener(this);

    }

    @Override
    protected int getViewId() {

        return R.layout.fragment_local_video_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_shooting_video:
                startActivityForResult(new Intent(getActivity(), SightActivity.class), REQUESTCODE);
                break;
            case R.id.tv_title_video_call:
                startActivity(new Intent(getActivity(), VideoCallActivity.class));
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Stops every page, not only the one being left.
        stopVideo(); // 停止视频
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            stopVideo();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void stopVideo() {
        // Goes through every page the adapter can return and stops each one that implements
        // VideoStoppableFragment; other pages are skipped.
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment item = adapter.getItem(i);
                if (item instanceof VideoStoppableFragment) {
                    ((VideoStoppableFragment) item).stopVideo();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE) {
            // A result code of 1 from the recorder brings the pager back to page 0; other result
            // codes leave the page unchanged.
            if (resultCode == 1) {
                video_view_pager.setCurrentItem(0);
            }
        } else {
            // Any other request code is passed on to the fragment of the page now shown.
            adapter.getItem(video_view_pager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
        }
    }
}

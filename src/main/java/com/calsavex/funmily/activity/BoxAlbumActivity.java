/*
 * Hosts a two-page pager of BoxAlbumPhotosFragment pages, page 0 for photos and page 1 for videos,
 * with radio-button tabs that switch pages. It also toggles a selection mode in which a bottom
 * control bar offers download, delete and upload for the current page. A single mSelectStatus
 * field tracks the mode. A page change, cancel, or any of the three actions returns the screen to
 * normal through showNormalStatus and resets that field. setEnableControl and setDisableControl
 * switch the action controls between active and greyed looks. Activity results and flings that
 * start inside the pager on later pages are passed on to the current page.
 */
package com.calsavex.funmily.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calsavex.funmily.Fragment.BoxAlbumPhotosFragment;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.adapter.BoxAlbumAdapter;
import com.obtazo.library.util.MotionEventUtil;
import com.obtazo.library.widget.FixSpeedViewPager;

public class BoxAlbumActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = BoxAlbumActivity.class.getSimpleName();

    private RadioButton mRbPhotos;
    private RadioButton mRbVideos;
    private ImageButton mIbDownload;
    private ImageButton mIbDelete;
    private ViewGroup mRlControlBar;
    private TextView mTvTitle;
    private TextView mTvSelect;
    private TextView mTvUpload;
    private ImageView mBtnTitleLeft;
    private FixSpeedViewPager mVp;
    private RadioGroup mRadioGroup;
    private FrameLayout mFl;
    private BoxAlbumAdapter mAdapter;
    /**
     * The two header modes: normal shows the tabs and back button, while select shows the title,
     * the cancel text and the control bar.
     */
    private enum Status {
        normal, select
    }


    /**
     * The tap handler for mTvSelect toggles on this value alone, so it has to stay in step with
     * what the current fragment was last told through setSelectStatus.
     */
    private Status mSelectStatus = Status.normal;
    @Override
    public void onPageSelected(int position) {
        // Every page change drops back to normal mode. The matching tab is checked here as well,
        // so swipes, not just tab taps, keep the tab indicator in step with the page.
        mSelectStatus = Status.normal;
        ((BoxAlbumPhotosFragment)mAdapter.getItem(mVp.getCurrentItem())).setSelectStatus(false);
        // Positions other than 0 and 1 leave the tabs unchanged.
        if (position == 0) {
            mRbPhotos.setChecked(true);
        } else if (position == 1) {
            mRbVideos.setChecked(true);
        }
        showNormalStatus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_album);
        // findViews has to run before the next lines, because they use mVp, which is assigned
        // there.
        findViews();
        mAdapter = new BoxAlbumAdapter(getFragmentManager());
        mVp.setAdapter(mAdapter);
        mVp.addOnPageChangeListener(this);
    }

    private void findViews() {
        mFl = (FrameLayout) findViewById(R.id.fl);
        mBtnTitleLeft = (ImageView) findViewById(R.id.btn_title_left);
        mBtnTitleLeft.setOnClickListener(this);
        mRbPhotos = (RadioButton) findViewById(R.id.rb_photos);
        mRbVideos = (RadioButton) findViewById(R.id.rb_videos);
        mIbDownload = (ImageButton) findViewById(R.id.ib_download);
        mIbDelete = (ImageButton) findViewById(R.id.ib_delete);
        // Hit rectangles can be read only after layout, so the enlargement waits for the first
        // pre-draw pass of mIbDelete. The listener removes itself at once, so the enlargement runs
        // a single time.
        mIbDelete.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mIbDelete.getViewTreeObserver().removeOnPreDrawListener(this);
                enlargeClickArea(mIbDownload);
                enlargeClickArea(mIbDelete);
                // Returning false cancels this one drawing pass, and the view tree schedules
                // another pass to draw the frame.
                return false;
            }
        });
        mRlControlBar = (ViewGroup) findViewById(R.id.rl_control_bar);
        mTvUpload = (TextView) findViewById(R.id.tv_upload);
        mVp = (FixSpeedViewPager) findViewById(R.id.vp);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mRadioGroup = (RadioGroup) findViewById(R.id.rb_title);

        mIbDownload.setOnClickListener(this);
        mIbDelete.setOnClickListener(this);
        mTvUpload.setOnClickListener(this);
        mRbPhotos.setOnClickListener(this);
        mRbVideos.setOnClickListener(this);

        mTvSelect = (TextView) findViewById(R.id.tv_select);
        mTvSelect.setOnClickListener(this);
    }

    /**
     * Entering select mode always starts with the actions disabled until setEnableControl is
     * called. The title and the upload control depend on the current fragment's type: "TYPE_VIDEO"
     * hides upload and shows the video title, and any other type shows upload and the photo title.
     */
    public void showSelectStatus() {
        mRlControlBar.setVisibility(View.VISIBLE);
        setDisableControl();
        mBtnTitleLeft.setVisibility(View.INVISIBLE);
        mRadioGroup.setVisibility(View.INVISIBLE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvSelect.setText("取消");

        if (((BoxAlbumPhotosFragment)mAdapter.getItem(mVp.getCurrentItem())).getType().equals("TYPE_VIDEO")) {
            mTvUpload.setVisibility(View.GONE);
            mTvTitle.setText("选择视频");
        } else {
            mTvUpload.setVisibility(View.VISIBLE);
            mTvTitle.setText("选择照片");
        }
    }

    /**
     * Undoes the header changes made by showSelectStatus. It leaves the buttons' enabled state as
     * it is, because showSelectStatus disables them again on the next entry.
     */
    public void showNormalStatus() {
        mRlControlBar.setVisibility(View.GONE);
        mBtnTitleLeft.setVisibility(View.VISIBLE);
        mRadioGroup.setVisibility(View.VISIBLE);
        mTvTitle.setVisibility(View.GONE);
        mTvSelect.setText("选择");
    }

    /**
     * Enabled and clickable are both set, and swapping the drawable and the text colour gives the
     * visible state. setDisableControl mirrors this with the disabled drawables and grey upload
     * text.
     */
    public void setEnableControl() {
        Log.e(TAG, "setEnableControl: ");
        mIbDownload.setEnabled(true);
        mIbDownload.setClickable(true);
        mIbDownload.setBackgroundResource(R.drawable.box_albumn_btn_download_selector);
        mIbDelete.setEnabled(true);
        mIbDelete.setClickable(true);
        mIbDelete.setBackgroundResource(R.drawable.box_albumn_btn_delete_selector);
        mTvUpload.setEnabled(true);
        mTvUpload.setClickable(true);
        mTvUpload.setTextColor(getResources().getColor(R.color.box_album_upload_selector));
    }

    public void setDisableControl() {
        Log.e(TAG, "setDisableControl: ");
        mIbDownload.setClickable(false);
        mIbDownload.setEnabled(false);
        mIbDownload.setBackgroundResource(R.drawable.box_album_btn_download_disabled);
        mIbDelete.setClickable(false);
        mIbDelete.setEnabled(false);
        mIbDelete.setBackgroundResource(R.drawable.box_album_btn_del_disabled);
        mTvUpload.setClickable(false);
        mTvUpload.setEnabled(false);
        mTvUpload.setTextColor(Color.parseColor("#898989"));
    }

    /**
     * Only delegates to showSelectStatus, which already picks the video title from the current
     * page's type.
     */
    public void setVideoTitleStyle() {
        showSelectStatus();
    }

    @Override
    public void onClick(View v) {
        // A tab tap only moves the pager; the mode reset follows from onPageSelected. This check
        // is a separate if, so a tab view then falls through the chain below without matching
        // anything.
        if (v == mRbPhotos) {
            mVp.setCurrentItem(0, true);
        } else if (v == mRbVideos) {
            mVp.setCurrentItem(1, true);
        }

        // Each tap flips the mode, updating the fragment, the header and mSelectStatus together.
        if (v == mTvSelect) {
            BoxAlbumPhotosFragment fragment = (BoxAlbumPhotosFragment)mAdapter.getItem(mVp.getCurrentItem());
            if (mSelectStatus == Status.normal) {
                fragment.setSelectStatus(true);
                showSelectStatus();
                mSelectStatus = Status.select;
            } else if (mSelectStatus == Status.select) {
                fragment.setSelectStatus(false);
                showNormalStatus();
                mSelectStatus = Status.normal;
            }
        } else if (v == mBtnTitleLeft) {
            finish();
        } else if (v == mIbDownload) {
            // After each action the screen returns to normal mode.
            BoxAlbumPhotosFragment fragment = (BoxAlbumPhotosFragment)mAdapter.getItem(mVp.getCurrentItem());
            fragment.download();
            showNormalStatus();
            mSelectStatus = Status.normal;
            fragment.setSelectStatus(false);
        } else if (v == mIbDelete) {
            ((BoxAlbumPhotosFragment)mAdapter.getItem(mVp.getCurrentItem())).delete();
            showNormalStatus();
            mSelectStatus = Status.normal;
        } else if (v == mTvUpload) {
            BoxAlbumPhotosFragment fragment = (BoxAlbumPhotosFragment)mAdapter.getItem(mVp.getCurrentItem());
            fragment.upload();
            showNormalStatus();
            mSelectStatus = Status.normal;
            fragment.setSelectStatus(false);
        }
    }

    // 对小控件扩大点击区域
    public void enlargeClickArea(final View view) {
        final View parent = (View) view.getParent();
        // Posted to the parent so the hit rectangle is read after any pending layout. The
        // rectangle grows by 100 pixels on every side, in parent coordinates: a 48x48 button whose
        // hit rect is (10,10,58,58) gets a delegate area of (-90,-90,158,158).
        parent.post(new Runnable() {
            public void run() {
                Rect hitRect = new Rect();
                view.getHitRect(hitRect); // 获得view的点击区域
                hitRect.top -= 100;    // 为了扩大点击区域，实际情况根据需求设置
                hitRect.left -= 100;
                hitRect.bottom += 100;
                hitRect.right += 100;
                parent.setTouchDelegate(new TouchDelegate(hitRect,
                        view));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment on the current page gets the result, so a result that arrives after a
        // page change goes to the page now showing.
        mAdapter.getItem(mVp.getCurrentItem()).onActivityResult(requestCode,resultCode, data);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // On pages after the first, a fling that starts inside the pager is not handled here and
        // is left to the pager. On the first page, or for a fling starting outside the pager, the
        // base class handling runs.
        if (MotionEventUtil.inView(mVp, e1)) {  // 如果在viewpager内滑动的话
            if (mVp.getCurrentItem() > 0) {     // 如果当前不是第一个fragment，就只进行viewpager内的滑动，交给viewpager处理
                return false;
            }
        }
        return super.onFling(e1,e2,velocityX,velocityY);
    }

    /**
     * Required by the page-change listener; nothing is done while the pager scrolls or changes
     * scroll state.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}

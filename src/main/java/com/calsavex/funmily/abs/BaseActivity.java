/*
 * Base for the app's screens: it sets a light status bar, creates an optional float window,
 * registers a network-change listener and shows a count from GetVodCountManager in a tv_num view
 * when the layout has one. The float window hides while a registered list is dragged or scrolled,
 * and it comes back after a delay or when scrolling stops. setshowFloatWindow must be called
 * before super.onCreate and setShowOrderCount before setContentView, because those calls read the
 * flags. finish removes the float window and the network listener.
 */
package com.calsavex.funmily.abs;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.LoadingActivity;
import com.calsavex.funmily.activity.OrderedSongActivity;
import com.calsavex.funmily.manager.GetVodCountManager;
import com.calsavex.funmily.manager.MyWindowManager;
import com.calsavex.funmily.manager.NetWorkChangeManager;
import com.calsavex.funmily.util.StatusBarUtil;
import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.util.InputMethodUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AbsActivity implements View.OnClickListener, NetWorkChangeManager.NetWorkChangeListener {
    public AbsListView mRefreshView;
    public TextView tv_num;
    private MyWindowManager mWindowManager;
    private boolean showFloatWindow = true;
    private boolean showOrderCount = true;
    /**
     * Result of StatusBarUtil.StatusBarLightMode, or -1 when enableStatusBar returns false.
     */
    public int deviceSpecialStatusBar = -1;

    protected int getStatusBarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.status_bar_height);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (enableStatusBar()) {
            deviceSpecialStatusBar = StatusBarUtil.StatusBarLightMode(this);
        }
        if (showFloatWindow) {
            mWindowManager = new MyWindowManager();
            mWindowManager.createFloatWindow(this);
        }
        // The key is the simple class name, so two live instances of one class share the same
        // registration key.
        NetWorkChangeManager.getInstance().setListener(getClass().getSimpleName(), this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // tv_num is looked up only when showOrderCount is true; a layout without the view leaves
        // it null and no count is fetched.
        if (showOrderCount) {
            tv_num = (TextView) findViewById(R.id.tv_num);
            if (null != tv_num) {
                setVodCount();
            }
        }
    }

    public void setVodCount() {
        // LoadingActivity never asks for the count.
        if (this instanceof LoadingActivity) {
            return;
        }
        GetVodCountManager.getVodCount(this, tv_num);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InputMethodUtil.hideInputMethod();
        MobclickAgent.onResume(this);
        if (null != mWindowManager) {
            mWindowManager.updateFloatViewPosition(this);
        }
        if (null != tv_num) {
            // Refreshed on each resume: the view is hidden at zero or below and otherwise shows
            // the number as text, so 3 shows "3".
            if (GetVodCountManager.getVodCount() > 0) {
                tv_num.setVisibility(View.VISIBLE);
                tv_num.setText("" + GetVodCountManager.getVodCount());
            } else {
                tv_num.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void setBtnTitleRightImage(int res) {
        ((ImageView) findViewById(R.id.btn_title_right)).setImageResource(res);
    }

    public void onBtnTitleRightClick(View v) {
        startActivity(new Intent(this, OrderedSongActivity.class));
    }

    @Override
    public void onClick(final View v) {
        // Disables the clicked view for 300 ms so quick repeat taps are ignored; only subclasses
        // that call super get this guard.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (null != v)
                    v.setEnabled(true);
            }
        }, 300);
    }

    @Override
    public void finish() {
        if (null != mWindowManager) {
            mWindowManager.removeFloatWindow(this);
            mWindowManager = null;
            // Clearing the manager makes a second finish skip the window removal.
            showFloatWindow = false;
        }
        NetWorkChangeManager.getInstance().removeListener(getClass().getSimpleName());
        super.finish();
    }

    public void onNetWorkChange(boolean isConnected) {
    }

    public void hideFloatWindow() {
        if (null != mWindowManager) {
            mWindowManager.hide();
        }
    }

    public void showFloatWindow() {
        if (null != mWindowManager) {
            mWindowManager.show();
        }
    }

    public void setshowFloatWindow(boolean showFloatWindow) {
        this.showFloatWindow = showFloatWindow;
    }

    public void setShowOrderCount(boolean showOrderCount) {
        this.showOrderCount = showOrderCount;
    }

    public float lastY;

    public void setRefreshView(AbsListView view) {
        // Ignores null and the view already registered, so one list never gets the listeners
        // twice.
        if (view != null && mRefreshView != view) {
            mRefreshView = view;
            mRefreshView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A drag of more than 20 pixels from the touch-down point hides the
                            // float window; lifting the finger shows it again after 500 ms.
                            if (Math.abs(event.getY() - lastY) > 20.0F) {
                                hideFloatWindow();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            MainHandlerUtil.postDelayed(showRunnable, 500);
                            break;
                    }
                    // Returning false leaves the touch to the list, so scrolling still works.
                    return false;
                }
            });
            mRefreshView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            hideFloatWindow();
                            // Each scroll or fling cancels the pending show and reschedules it 2 s
                            // out, so the window stays hidden while scrolling goes on; idle shows
                            // it at once.
                            MainHandlerUtil.removeCallbacks(showRunnable);
                            MainHandlerUtil.postDelayed(showRunnable, 2000);
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            showFloatWindow();
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }

    /**
     * Both listeners post this same object, so removeCallbacks can cancel a pending show.
     */
    Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showFloatWindow();
        }
    };

    /**
     * Subclasses return false to skip the light status bar setup in onCreate.
     */
    public boolean enableStatusBar() {
        return true;
    }
}

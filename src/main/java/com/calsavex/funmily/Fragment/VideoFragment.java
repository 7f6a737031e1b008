/*
 * Shows videos read from a local database in a pull-to-refresh list. init and every header refresh
 * call startGetData, which queries on a new thread and hands the result to the UI thread. Each
 * scroll callback passes the first visible row to the adapter so it can stop video playback for
 * rows scrolled away.
 */
package com.calsavex.funmily.Fragment;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.adapter.VideoPlayAdapter;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.widget.ReFreshListView;

import java.util.List;

public class VideoFragment extends AbsFragment implements AbsListView.OnScrollListener, OnRefreshListener {


    private ReFreshListView mRefreshListView;
    private View emptyView;
    private VideoPlayAdapter adapter;

    @Override
    protected int getViewId() {
        return R.layout.fragment_video_layout;
    }

    @Override
    protected void init() {
        mRefreshListView = (ReFreshListView) findViewById(R.id.list);
        // Inflated without a parent; the list shows it whenever the adapter is empty.
        emptyView = View.inflate(getActivity(), R.layout.layout_local_video_empty, null);
        adapter = new VideoPlayAdapter();
        mRefreshListView.setAdapter(adapter);
        mRefreshListView.setEmptyView(emptyView);
        mRefreshListView.setOnRefreshListener(this);
        startGetData();
    }

    /**
     * Each call starts a new thread; the database helper is closed on both the detached and the
     * normal path.
     */
    private void startGetData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoCopyDbHelper dbHelper = new VideoCopyDbHelper();
                final List models = dbHelper.querySightVideo();
                // When the fragment is detached getActivity returns null, so the views are not
                // touched and refreshComplete is not called.
                Activity activity = getActivity();
                if (activity == null) {
                    dbHelper.close();
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves the previous list in place; refreshComplete is
                        // called in every case.
                        if (models != null) {
                            adapter.setList(models);
                        }
                        mRefreshListView.refreshComplete();
                    }
                });
                // Closed after posting; the posted runnable only uses the list already read.
                dbHelper.close();
            }
        }).start();
    }

    @Override
    protected void initListeners() {
        mRefreshListView.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter != null) {
            // Called on every scroll callback with the index of the first visible row.
            adapter.stopVideoWhileScroling(firstVisibleItem);
        }
    }

    @Override
    public void onHeaderRefresh(Refreshable refreshable) {
        startGetData();
    }
}

/*
 * Shows locally recorded videos from the video-copy database in a list, and shows an empty view
 * instead when there are none. init loads the rows once on the main thread and builds the adapter
 * over the shared mData list. Each onResume reloads the rows on a worker thread, drops rows whose
 * video file is gone, and swaps the result into mData on the main thread. Adapter playback is
 * stopped when the fragment stops, is hidden or is asked through stopVideo. A cover picked in
 * another screen arrives through onActivityResult and is written back to the matching row.
 */
package com.calsavex.funmily.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.activity.my.LocalRecordActivity;
import com.calsavex.funmily.adapter.LocalRecordAdapter;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.util.NotityChangeArrayList;
import com.calsavex.funmily.util.VideoStoppableFragment;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class LocalRecordFragments extends AbsFragment implements VideoStoppableFragment {
    public static final String TAG = LocalRecordFragments.class.getSimpleName();
    private ListView mLv;
    private View mEmptyView;
    private LocalRecordAdapter mAdapter;
    /**
     * Backing list handed to the adapter; onResume replaces its contents in place, so the adapter
     * keeps holding this same instance.
     */
    private NotityChangeArrayList<VideoCopysModel> mData = new NotityChangeArrayList<>();

    @Override
    protected void init() {
        mLv = (ListView) findViewById(R.id.lv);
        mEmptyView = findViewById(R.id.empty_view);
        VideoCopyDbHelper helper = new VideoCopyDbHelper();
        List<VideoCopysModel> list = helper.querySightVideo();
        mData.addAll(list);
        helper.close();
        mAdapter = new LocalRecordAdapter(getActivity(), mLv);
        mAdapter.setList(mData);
        // The adapter is attached only just before the list's first draw; the listener removes
        // itself first so this runs a single time.
        mLv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mLv.getViewTreeObserver().removeOnPreDrawListener(this);
                mLv.setAdapter(mAdapter);
                // Returning false cancels this one draw pass, so the next pass draws with the
                // adapter already set.
                return false;
            }
        });
        // The reported size picks which view is visible: a size of 0 shows the empty view, and any
        // other size shows the list.
        mData.setListener(new NotityChangeArrayList.OnChangeListener() {
            @Override
            public void onChange(int size) {
                Log.e(TAG, "onChange: size -- > " + size);
                if (size == 0) {
                    mLv.setVisibility(View.INVISIBLE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mLv.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Called on the worker thread from onResume. Each row whose path is set but whose file no
     * longer exists is deleted from the database and removed from the given list through the
     * iterator. Removing through the iterator keeps the loop free of
     * ConcurrentModificationException. Rows with an empty path are kept.
     */
    private void deleteIfNotExist(List<VideoCopysModel> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        Iterator<VideoCopysModel> iterator = list.iterator();
        while (iterator.hasNext()) {
            VideoCopysModel model = iterator.next();
            String videoPath = model.getVideoPath();


            if (!TextUtils.isEmpty(videoPath) && !new File(videoPath).exists()) { // 视频路径不为空但对应的文件已不存在

                VideoCopyDbHelper.deleteDBModel(model);
                iterator.remove();


            }

        }
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onStop() {
        if (mAdapter != null) {
            mAdapter.stopCurrentPlay();
        }
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (isHidden() && mAdapter != null) {
            mAdapter.stopCurrentPlay();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Database reads and file checks run off the main thread; only the view and list updates
        // are posted back to it.
        new Thread() {
            @Override
            public void run() {
                VideoCopyDbHelper helper = new VideoCopyDbHelper();
                final List<VideoCopysModel> currentData = helper.querySightVideo();
                helper.close();
                // After this call currentData holds only rows whose file exists or whose path is
                // empty, and that decides the empty-view choice below.
                deleteIfNotExist(currentData);
                MainHandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached or its activity closed while the
                        // query ran, so the update is dropped in that case.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (currentData.size() == 0) {
                            mLv.setVisibility(View.INVISIBLE);
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            mLv.setVisibility(View.VISIBLE);
                            mEmptyView.setVisibility(View.INVISIBLE);
                        }
                        // Clearing and then adding keeps mData as the same object the adapter
                        // holds, so notifyDataSetChanged is enough to redraw.
                        mData.clear();
                        mData.addAll(currentData);
                        mAdapter.notifyDataSetChanged();
                        Activity activity = getActivity();
                        // Moves the hosting screen back to its first page after each reload.
                        if (activity instanceof LocalRecordActivity) {
                            ((LocalRecordActivity) activity).scrollToPage(0);
                        }

                    }
                });
            }
        }.start();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        Log.e(TAG, "onActivityResult: ");
        if (requestCode == 10002) {
            // 设置预览图
            String filePath = data.getStringExtra("filePath");
            String localFilePath = data.getStringExtra("localfilePath");
            String uid = data.getStringExtra("UID");
            Log.e(TAG, "onActivityResult: filePath:" + filePath + " localFile:" + localFilePath + " uid:" + uid);
            List<VideoCopysModel> list = mAdapter.getList();
            // Only the first row with the returned UID is updated. Both the server cover and the
            // local cover path are stored and saved before the list is redrawn.
            for (VideoCopysModel model : list) {
                if (model.getUid().equals(uid)) {
                    model.setServerCover(filePath);
                    model.setCover(localFilePath);
                    AbsDbHelper.saveOrUpdateDBModel(model, false);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void stopVideo() {
        if (mAdapter != null) {
            mAdapter.stopCurrentPlay();
        }
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_local_record;
    }


}

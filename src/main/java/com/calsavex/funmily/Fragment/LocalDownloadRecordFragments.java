/*
 * Lists locally stored video records of one kind, chosen by the PARAM_TYPE argument, and switches
 * between the list and an empty view. init loads the records once into mData, an observable list
 * whose change listener switches visibility by size, and attaches the adapter on the first
 * pre-draw. Each onResume re-queries on a background thread, deletes records whose video file no
 * longer exists from both the database and the result, and swaps the result into mData on the main
 * thread. Playback in the adapter is stopped in onStop and through stopVideo.
 */
package com.calsavex.funmily.Fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.adapter.LocalDownloadRecordAdapter;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.util.NotityChangeArrayList;
import com.calsavex.funmily.util.Util;
import com.calsavex.funmily.util.VideoStoppableFragment;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class LocalDownloadRecordFragments extends AbsFragment implements VideoStoppableFragment{
    public static final String TAG = "LocalDownloadRecordFragments";
    /**
     * Argument key read in init. The fragment's arguments must be set, since getArguments() is
     * used there without a null check.
     */
    public static final String PARAM_TYPE = "PARAM_TYPE";
    private int sourceType;//0:ktv, 1:pip, 3:video call, 4:课程
    /**
     * Shared with the adapter through setList, so clearing and refilling it in onResume updates
     * the rows once notifyDataSetChanged runs.
     */
    private NotityChangeArrayList<VideoCopysModel> mData = new NotityChangeArrayList<>();
    private LocalDownloadRecordAdapter mAdapter;
    private ListView mLv;
    private View mEmptyView;
    @Override
    protected int getViewId() {
        return R.layout.fragment_local_record2;
    }

    /**
     * Opens a new helper on each call and closes it after one query. A sourceType other than 0, 1,
     * 3 or 4 returns null.
     */
    private List<VideoCopysModel> query() {
        VideoCopyDbHelper helper = new VideoCopyDbHelper();
        List<VideoCopysModel> data = null;
        if (sourceType == 1) {
            //画中画
            data = helper.queryPIPVideo();
        } else if (sourceType == 0) {
            //KTV
            data = helper.queryKtvVideo();
        }else if (sourceType == 3){
            //视频通话
            data = helper.queryVideoCall();
        }else if (sourceType == 4){
            //课件视频
            data = helper.queryCourse();
        }
        helper.close();
        return data;
    }

    @Override
    protected void init() {
        mLv = ((ListView) findViewById(R.id.lv));
        mEmptyView = findViewById(R.id.empty_view);
        TextView view = (TextView) findViewById(R.id.tv);
        sourceType = getArguments().getInt(PARAM_TYPE);
        if (sourceType == 1) {
            Log.e(TAG, "init: query PIP");
            view.setText("对不起，还没有下载画中画作品哦~");
        }else if (sourceType == 0) {
            Log.e(TAG, "init: query KTV");
            view.setText("对不起，还没有下载演唱汇作品哦~");
        }
        else if (sourceType == 3) {
            Log.e(TAG, "init: query video call");
            view.setText("对不起，还没有下载视频通话作品哦~");
        }
        else if (sourceType == 4) {
            Log.e(TAG, "init: query coursek");
            view.setText("对不起，还没有下载课件视频哦~");
        }
        final List<VideoCopysModel> list = query();
        mData.addAll(list);

        mAdapter = new LocalDownloadRecordAdapter(getActivity(), mLv);
        mAdapter.setList(mData);
        // Attaches the adapter on the list's first pre-draw pass and returns false to cancel that
        // pass, so the list is next drawn with the adapter already set.
        mLv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mLv.getViewTreeObserver().removeOnPreDrawListener(this);
                mLv.setAdapter(mAdapter);
                return false;
            }
        });

        // Registered after the initial addAll, so the first load does not trigger it; the listener
        // receives the list's new size.
        mData.setListener(new NotityChangeArrayList.OnChangeListener() {
            @Override
            public void onChange(int size) {
                Log.e(TAG, "onChange: size -- > " + size );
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

    @Override
    protected void initListeners() {

    }

    /**
     * 删除数据库中本地不存在文件的record
     */
    private void deleteNotExistedRecord(List<VideoCopysModel> list) {
        // Null or empty lists are skipped, and records with an empty path are kept. Removal goes
        // through the iterator, so the list can shrink during the loop without breaking it.
        if (list != null && list.size() > 0){
            for (Iterator<VideoCopysModel> iterator = list.iterator();iterator.hasNext(); ) {
                VideoCopysModel model = iterator.next();
                String path = Util.getVideoPathAccordingType(model);
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (!file.exists()) {
                        VideoCopyDbHelper.deleteDBModel(model);
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (mAdapter != null){
            mAdapter.stopCurrentPlay();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The database query and file checks run off the main thread; only the view and data
        // updates are posted back through MainHandlerUtil.
        new Thread() {
            public void run() {

                final List<VideoCopysModel> currentData = query();
                deleteNotExistedRecord(currentData);
                MainHandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentData.size() == 0){
                            mLv.setVisibility(View.INVISIBLE);
                            mEmptyView.setVisibility(View.VISIBLE);
                        }else {
                            mLv.setVisibility(View.VISIBLE);
                            mEmptyView.setVisibility(View.INVISIBLE);
                        }
                        mData.clear();
                        mData.addAll(currentData);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null data ends here. Only request code 10002 is handled: the record is matched by the
        // "UID" extra and given the "filePath" extra as its cover.
        if (data == null){
            return;
        }
        Log.e(TAG, "onActivityResult: ");
        if (requestCode == 10002) {

            String coverPath = data.getStringExtra("filePath");
            String uid = data.getStringExtra("UID");
            Log.e(TAG, "onActivityResult: filePath:" + coverPath);
            List<VideoCopysModel> models = mAdapter.getList();

            for (VideoCopysModel model : models) {
                // Only the first record with a matching uid is updated; its new cover is shown
                // through notifyDataSetChanged and written to the database.
                if (model.uid.equals(uid)){
                    model.setCover(coverPath);
                    mAdapter.notifyDataSetChanged();
                    AbsDbHelper.saveOrUpdateDBModel(model,false);
                    return;
                }
            }
        }
    }

    @Override
    public void stopVideo() {
        if (mAdapter != null){
            mAdapter.stopCurrentPlay();
        }
    }


}

/*
 * Shows a one-row ticker of recently uploaded compositions inside an inflated layout holding a
 * text view and a list. While the view is attached, one timer polls the server every 10 seconds.
 * After the first call, each poll sends the server time from the previous response. Results are
 * appended and trimmed to the newest 10 entries. A second timer fires every 2 seconds and scrolls
 * the list down by one row, each row being sized to fill the list, then jumps back to the top when
 * the counter wraps. Both timers run off the main thread, so list and adapter changes are posted
 * to the main handler. Detaching cancels both timers, and attaching again builds new ones. Tapping
 * a row opens the player for that item.
 */
package com.calsavex.funmily.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseModel;
import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.activity.util.SimplePlayerActivity;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.task.composition.GetCompositionScrollBarTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AutoScrollerListView extends LinearLayout implements AdapterView.OnItemClickListener {

    public static final String TAG = AutoScrollerListView.class.getSimpleName();
    /**
     * Counts scroll ticks and is never reset; modulo the current data size, it decides when to
     * jump back to the top.
     */
    private int mPosition = 0;
    private RequestTimerTask mRequestTimerTask;
    private List<CompositionScrollerModel> mData;
    private LayoutInflater mInflater;
    private TextView mTextView;
    private ListView mListView;
    private Timer mRequestTimer;
    private Timer mScrollerTimer;
    private ScrollerTimerTask mScrollerTimerTask;
    /**
     * Captured on the first pre-draw and used as the scroll distance per tick. It stays 0 until
     * then, so earlier ticks move nothing.
     */
    private int mListViewHeight = 0;
    private int mAnimDuration = 500;
    private int mScrollerKeepDuration = 2 * 1000;
    /**
     * Multiplied by 1000 when scheduled, giving a 10000 ms period.
     */
    private int mRequestInterval = 10;//seconds
    private MyArrayAdapter mAdapter;
    /**
     * Null until the first response arrives, then holds that response's currentTime, which is sent
     * with every later request.
     */
    private String mRequestTimeStamp = null;
    /**
     * When the list grows past this size, the oldest entries at the front are removed.
     */
    private int mMaxiumDataSize = 10;//保留的最大数据量
    private int mListViewWidth = 0;


    public AutoScrollerListView(Context context) {
        this(context, null);
    }

    public AutoScrollerListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollerListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The adapter wraps mData itself, so processData only has to change the list and call
     * notifyDataSetChanged.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mData = new ArrayList<>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_autoscroller_listview, this, true);
        mTextView = ((TextView) findViewById(R.id.tv));
        mListView = ((ListView) findViewById(R.id.lv));
        mListView.setOnItemClickListener(this);
        mAdapter = new MyArrayAdapter(context, mData);
        mListView.setAdapter(mAdapter);
        mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the size is read only once. Returning false
                // cancels that one draw pass.
                mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                mListViewWidth = mListView.getWidth();
                mListViewHeight = mListView.getHeight();
                Log.e(TAG, "onPreDraw: width -----------> " + mListViewWidth);
                return false;
            }
        });


    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null checks stop a second schedule while the view is still attached. Detaching nulls
        // these fields, so re-attaching creates fresh tasks and timers, because a cancelled
        // TimerTask cannot be scheduled again.
        if (mRequestTimerTask == null) {
            mRequestTimerTask = new RequestTimerTask();//第一次立刻执行，后面延迟
        }
        if (mRequestTimer == null) {
            mRequestTimer = new Timer();
            // First run after 100 ms, then every mRequestInterval * 1000 ms.
            mRequestTimer.schedule(mRequestTimerTask, 100, mRequestInterval * 1000);
        }

        if (mScrollerTimerTask == null) {
            mScrollerTimerTask = new ScrollerTimerTask();//bu延迟
        }
        if (mScrollerTimer == null) {
            mScrollerTimer = new Timer();
            mScrollerTimer.schedule(mScrollerTimerTask, 0, mScrollerKeepDuration);
        }
    }

    /**
     * Called on the request timer's thread. The first request carries no timestamp; later ones
     * pass the last server time so the server can return newer items.
     */
    public void requestData() {
        Log.e(TAG, "requestData: --------------------------");
        BaseRequest request;
        if (TextUtils.isEmpty(mRequestTimeStamp)) {//第一次请求
            request = new BaseRequest();
        } else {
            request = new GetCompositionScrollBarTask.GetCompositionScrollBarRequest(mRequestTimeStamp + "");
        }
        GetCompositionScrollBarTask task = new GetCompositionScrollBarTask(getContext(), request, new OnTaskCompleteListener<CompositionScrollerResultModel>() {
            @Override
            public void onTaskComplete(final CompositionScrollerResultModel compositionScrollerResultModel) {
                // The list and adapter are changed on the main thread. The timestamp is stored
                // right away on the callback's thread.
                MainHandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        processData(compositionScrollerResultModel.data);
                    }
                });

                mRequestTimeStamp = "" + compositionScrollerResultModel.currentTime;
            }

            // Failure and cancel are ignored, so the next timer tick retries with the unchanged
            // timestamp.
            @Override
            public void onTaskLoadMoreComplete(CompositionScrollerResultModel result) {
            }

            @Override
            public void onTaskCancel() {

            }

            @Override
            public void onTaskFailed(String message, int errorCode) {

            }
        });
        task.start();

    }

    /**
     * An empty batch returns early, leaving the list and adapter untouched.
     */
    private void processData(List<CompositionScrollerModel> data) {
        if (data.size() == 0) {
            return;
        }
        mData.addAll(data);
        Log.e(TAG, "processData: after add--");
        for (int i = 0; i < mData.size(); i++) {
            Log.e(TAG, "processData: index:" + i + "   name:" + mData.get(i).songName);
        }
        // For example, 8 stored items plus 5 new ones gives 13, so the first 3, the oldest, are
        // removed, leaving the newest 10.
        if (mData.size() > mMaxiumDataSize) {
            int needToRemove = mData.size() - mMaxiumDataSize;
            for (int i = 0; i < needToRemove; i++) {
                CompositionScrollerModel toRemove = mData.remove(0);
                Log.e(TAG, "processData: remove index --->" + i + "   name:" + toRemove.songName);
            }
        }
        Log.e(TAG, "processData: -------------after remove");
        for (int i = 0; i < mData.size(); i++) {
            Log.e(TAG, "processData: name:" + mData.get(i).songName);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Tasks and timers are cancelled and nulled so that onAttachedToWindow can recreate them.
        if (mScrollerTimerTask != null) {
            mScrollerTimerTask.cancel();
            mScrollerTimerTask = null;
        }
        if (mScrollerTimer != null) {
            mScrollerTimer.cancel();
            mScrollerTimer = null;
        }
        if (mRequestTimerTask != null) {
            mRequestTimerTask.cancel();
            mRequestTimerTask = null;
        }
        if (mRequestTimer != null) {
            mRequestTimer.cancel();
            mRequestTimer = null;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mData directly, because the adapter is backed by that same list.
        CompositionScrollerModel data = mData.get(position);
        if (data != null) {
            CompositionModel model = getCompositionModel(data);
            Intent intent = new Intent(parent.getContext(), SimplePlayerActivity.class);
            intent.putExtra("video_type", SimplePlayerActivity.VideoType.VIDEO_RANK);
            intent.putExtra("param_mode", model);
            parent.getContext().startActivity(intent);
        }
    }

    /**
     * Copies the fields the player uses; createTime and playedTimes are not carried over. Null
     * input returns null.
     */
    public static CompositionModel getCompositionModel(CompositionScrollerModel data) {
        if (data != null) {
            CompositionModel model = new CompositionModel();
            model.uid = data.uid;
            model.songName = data.songName;
            model.path = data.path;
            model.frontCover = data.frontCover;
            model.nickName = data.nickName;
            model.headPath = data.headPath;
            model.tableType = data.tableType;
            return model;
        }
        return null;
    }

    /**
     * Runs on the request timer's thread; the HTTP work and the response handling follow from
     * requestData.
     */
    private class RequestTimerTask extends TimerTask {

        @Override
        public void run() {
            requestData();
        }
    }

    private class ScrollerTimerTask extends TimerTask {

        /**
         * Reads mData on the timer thread, while changes to it are posted to the main thread.
         */
        @Override
        public void run() {
            if (mData == null || mData.size() <= 0) {
                return;
            }
            int nextPosition = ++mPosition;

            // With 3 items, ticks that bring mPosition to 1 and 2 give indexes 1 and 2 and scroll
            // down one row each. The tick that brings it to 3 gives 0 and jumps back to row 0
            // without animation.
            int index = nextPosition % mData.size();
            Log.e(TAG, "run: --------- index:" + index);
            if (index == 0) {
                MainHandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(0);
                    }
                });

            } else {
                //滚动到指定的位置
                MainHandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each row is as tall as the list, so scrolling by mListViewHeight moves
                        // exactly one item into view.
                        mListView.smoothScrollBy(mListViewHeight, mAnimDuration);
                    }
                });
            }
        }
    }

    /**
     * The layout resource passed to ArrayAdapter is 0 because getView inflates item_scroller
     * itself.
     */
    public static class MyArrayAdapter extends ArrayAdapter<CompositionScrollerModel> {

        private LayoutInflater mInflater;

        public MyArrayAdapter(Context context, List<CompositionScrollerModel> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        public MyArrayAdapter(Context context, CompositionScrollerModel[] objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Holds the row's child views so that recycled rows skip findViewById.
         */
        private static class ViewHolder {
            public final LinearLayout rootView;
            public final ImageView ivHead;
            public final TextView tvBody;

            private ViewHolder(LinearLayout rootView, ImageView ivHead, TextView tvBody) {
                this.rootView = rootView;
                this.ivHead = ivHead;
                this.tvBody = tvBody;
            }

            public static ViewHolder create(LinearLayout rootView) {
                ImageView ivHead = (ImageView) rootView.findViewById(R.id.iv_head);
                TextView tvBody = (TextView) rootView.findViewById(R.id.tv_body);
                return new ViewHolder(rootView, ivHead, tvBody);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are sized to the list's current width and height so that one row fills the
            // visible area. Recycled rows keep that size and reuse the holder stored in their tag.
            if (convertView == null) {
                View view = mInflater.inflate(R.layout.item_scroller, parent, false);
                holder = ViewHolder.create((LinearLayout) view);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = parent.getHeight();
                layoutParams.width = parent.getWidth();
                Log.e(AutoScrollerListView.TAG, "getView: ------> height " + parent.getHeight() + "   width:" + parent.getWidth());
                view.setLayoutParams(layoutParams);
                view.requestLayout();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CompositionScrollerModel data = getItem(position);
            // The cover image loads asynchronously, and the caption combines the uploader's
            // nickname with the song name.
            AsyncImageManager.downloadAsync(holder.ivHead, data.frontCover);
            holder.tvBody.setText(data.nickName + " 上传了视频 《" + data.songName + "》");
            return holder.rootView;
        }
    }


    /**
     * currentTime becomes the timestamp for the next request, and data is the batch appended to
     * the ticker.
     */
    public static class CompositionScrollerResultModel implements Serializable {
        public long currentTime;
        public List<CompositionScrollerModel> data;
    }


    public static class CompositionScrollerModel extends BaseModel {

        public String songName;//歌曲名称
        public String path;//歌曲地址
        public String frontCover;//封面
        public String nickName;//用户昵称
        public String headPath;
        public int tableType;//视频来源
        public String createTime;//创建时间
        public String playedTimes;//被播放时间

    }
}

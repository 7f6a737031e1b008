/*
 * Builds a template picker entirely in code. A white title bar sits at the top, a cancel button is
 * pinned to the bottom, and a three-column grid fills the space between them. AlbumTemplateTask
 * then loads templates and appends them to the list the adapter shares. Tapping a template marks
 * it selected, returns it under the "TEMPLATE" extra with RESULT_OK and finishes; cancel finishes
 * without setting a result. Entry and exit both use bottom-sliding animations.
 */
package com.calsavex.funmily.activity.photoalbum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.adapter.album.AlbumTemplateAdapter;
import com.calsavex.funmily.model.album.TemplateModel;
import com.calsavex.funmily.task.album.AlbumTemplateTask;
import com.calsavex.funmily.util.StatusBarUtil;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.widget.OverScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class AlbumTemplateActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "AlbumTemplateActivity";

    /**
     * This sets the grid's column count and the number of gaps subtracted when computing item
     * width.
     */
    private int columnCount = 3;
    private OverScrollGridView mGridView;
    /**
     * These ids are generated at runtime because the views are created in code and the
     * RelativeLayout rules need ids to refer to.
     */
    private int mGridViewId;
    private List<TemplateModel> mData;
    private AlbumTemplateAdapter mTemplateAdapter;
    private RelativeLayout mRoot;
    private Button mCancelButton;
    private int mCancelBtnId;
    /**
     * The same colour is used for the root and the grid, so no seam shows between them.
     */
    private int mBackgroundColor = Color.parseColor("#F5F6F8");
    /**
     * Only this model needs its flag cleared on the next tap, which keeps exactly one template
     * marked selected.
     */
    private TemplateModel mLastSelectedModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setshowFloatWindow(false);
        super.onCreate(savedInstanceState);
        StatusBarUtil.StatusBarLightMode(this);
        initLayout();
        overridePendingTransition(R.anim.in_bottom_to_up, R.anim.hold);
        startAlbumTemplateTask();
    }

    private void initLayout() {
        mGridViewId = Util.generateViewId();
        mCancelBtnId = Util.generateViewId();
        // This list is shared with the adapter, and the task's results are appended to it
        // directly.
        mData = new ArrayList<>();

        int horizontalPadding = DipUtil.getIntDip(6);
        int horizontalSpace = DipUtil.getIntDip(10);
        // Width is the screen minus side padding and the gaps between columns, split in three with
        // integer division. For example, at density 3 on a 1080 px screen, (1080 - 2*18 - 2*30) /
        // 3 = 328 px.
        int itemWidth = (DipUtil.getScreenWidth() - horizontalPadding * 2 - horizontalSpace * (columnCount - 1)) / 3;

        mTemplateAdapter = new AlbumTemplateAdapter(mData, itemWidth);// 传入item width
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mRoot = new RelativeLayout(this);
        mRoot.setLayoutParams(layoutParams);
        mRoot.setBackgroundColor(mBackgroundColor);
        // The view is inflated with attachToRoot false so that the parent's layout params are
        // used, then it is added explicitly on the next lines.
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.include_title_text_right, mRoot, false);
        v.findViewById(R.id.titleLay).setBackgroundColor(Color.WHITE);
        v.findViewById(R.id.btn_title_right).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.txtTitle)).setTextColor(Color.BLACK);
        mRoot.addView(v);

        mCancelButton = new Button(this);
        mCancelButton.setText("取消");
        mCancelButton.setGravity(Gravity.CENTER);
        mCancelButton.setTextSize(14);
        // This id is overwritten below by mCancelBtnId, which is the id the grid's ABOVE rule and
        // onClick actually see.
        mCancelButton.setId(Util.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mCancelButton.setLayoutParams(params);
        mCancelButton.setId(mCancelBtnId);
        mCancelButton.setBackgroundColor(Color.WHITE);
        mCancelButton.setOnClickListener(this);
        mRoot.addView(mCancelButton);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The grid is stretched between the title view and the cancel button, so it scrolls within
        // that space.
        params.addRule(RelativeLayout.ABOVE, mCancelButton.getId());
        params.addRule(RelativeLayout.BELOW, v.getId());

        mGridView = new OverScrollGridView(this);
        mGridView.setId(mGridViewId);
        mGridView.setLayoutParams(params);

        mGridView.setHorizontalSpacing(horizontalSpace);
        mGridView.setVerticalSpacing(horizontalSpace);
        // Vertical padding reuses the item spacing. With clipToPadding off, items scroll through
        // the padding instead of being cut at it.
        mGridView.setPadding(horizontalPadding, horizontalSpace, horizontalPadding, horizontalSpace);
        mGridView.setNumColumns(columnCount);
        mGridView.setBackgroundColor(mBackgroundColor);
        mGridView.setColumnWidth(itemWidth);
        mGridView.setAdapter(mTemplateAdapter);
        mGridView.setClipToPadding(false);
        mGridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mGridView.setOnItemClickListener(this);
        mRoot.addView(mGridView);
        setContentView(mRoot);

        setTitle("选择模板");
    }

    private void startAlbumTemplateTask() {

        AlbumTemplateTask task = new AlbumTemplateTask(this, null, new OnTaskCompleteListener<ArrayList<TemplateModel>>() {

            @Override
            public void onTaskComplete(ArrayList<TemplateModel> result) {
                // Results are appended, not replaced, and the adapter is notified so the grid
                // redraws with the new items.
                LogUtil.e(TAG, "onTaskComplete :" + result.size());
                mData.addAll(result);
                mTemplateAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTaskLoadMoreComplete(ArrayList<TemplateModel> result) {

            }

            @Override
            public void onTaskCancel() {

            }

            @Override
            public void onTaskFailed(String msg, int code) {

            }
        });
        task.needToast = true;
        task.start();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The grid has no header rows, so the click position indexes mData directly.
        TemplateModel templateModel = mData.get(i);

        if (mLastSelectedModel != null) {
            mLastSelectedModel.selected = false;
        }
        mLastSelectedModel = templateModel;
        mLastSelectedModel.selected = true;
        // The adapter is refreshed so the selected flag is drawn, even though the screen closes
        // immediately afterwards.
        mTemplateAdapter.notifyDataSetChanged();

        Intent intent = new Intent();
        intent.putExtra("TEMPLATE", templateModel);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onClick(View view) {
        // Ids are compared because this activity is the listener only for the cancel button.
        if (view.getId() == mCancelButton.getId()) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // This exit animation pairs with the bottom-to-up entry set in onCreate, so the screen
        // slides back down.
        overridePendingTransition(0, R.anim.out_up_to_bottom);
    }
}

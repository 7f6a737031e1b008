/*
 * Lets a logged-in user pick a song from an expandable list with two groups, the user's uploaded
 * compositions and recommended songs. It returns the chosen song's audio path, lyric path and name
 * as the result. initListener starts two tasks. The recommendation task reports to the activity
 * itself. The uploaded-list task reports to an anonymous listener that keeps requesting the next
 * page from the current list size until a page comes back null or empty. Every arrival rebuilds
 * the groups through setAapter, and finish stops the play controller before the slide-down exit.
 */
package com.calsavex.funmily.activity.photoalbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.PlayOrStopMusicController2;
import com.calsavex.funmily.adapter.album.CompositionExpandableListAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.task.album.GetRecommandSongsTask;
import com.calsavex.funmily.task.composition.GetUploadedCompositionListTask;
import com.calsavex.funmily.util.StatusBarUtil;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.ReFreshExpandableListView;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * 选择音乐：已上传歌曲和推荐歌曲
 */
public class AlbumMusicListNewActivity extends BaseActivity implements OnRefreshListener, ExpandableListView.OnGroupClickListener, OnTaskCompleteListener<ArrayList<CompositionModel>> {

    private ReFreshExpandableListView listView;
    public CompositionExpandableListAdapter adapter;
    /**
     * Keys are group titles, so the TreeMap's natural String order fixes group order. 已 (U+5DF2)
     * sorts before 推 (U+63A8), so uploaded songs are group 0 whenever both are present.
     */
    private TreeMap<String, ArrayList<CompositionModel>> map = new TreeMap<>();
    /**
     * The map stores these same list objects, so the lists are cleared and refilled in place
     * rather than replaced.
     */
    private final ArrayList<CompositionModel> list_composition = new ArrayList<>();
    private final ArrayList<CompositionModel> list_recommand = new ArrayList<>();
    /**
     * Kept in fields because the anonymous paging listener moves request.start forward and
     * restarts this same task.
     */
    public GetUploadedCompositionListTask.GetUploadedCompositionListRequest request;
    public GetUploadedCompositionListTask task;
    public PlayOrStopMusicController2 controller;
    private User user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setshowFloatWindow(false);
        super.onCreate(savedInstanceState);
        StatusBarUtil.StatusBarLightMode(this);
        setContentView(R.layout.photo_album_music_list2);
        overridePendingTransition(R.anim.in_bottom_to_up, R.anim.hold);
        init();
    }

    private void init() {
        this.user = Constants.getUser();
        // Without a logged-in user the screen closes before any view or task is set up;
        // initListener later relies on user being non-null.
        if (this.user == null) {
            //没登录点击没用
            this.setHasFinishAnimation(true);
            this.finish();
            return;
        }

        this.setTitle("选择音乐");
        this.setBtnTitleRightText("确定");
        listView = (ReFreshExpandableListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter = new CompositionExpandableListAdapter(this));
        controller = new PlayOrStopMusicController2(this);
        initListener();
    }

    private void initListener() {
        // Pull-to-refresh stays off until the first uploaded songs arrive, and setAapter turns it
        // on then.
        listView.setRefreshable(false);
        listView.setOnRefreshListener(this);
        listView.setOnGroupClickListener(this);
        // The two requests run independently and may finish in either order; setAapter rebuilds
        // from whatever both lists hold at that moment.
        getRecommendSong();
        startTask(this.user.getUid());
    }

    @Override
    public void onBtnTitleRightClick(View view) {
        // The selection lives in the adapter; confirming with nothing selected only shows an error
        // toast and keeps the screen open.
        if (adapter.selectedComposition != null) {
            Intent intent = new Intent();
            intent.putExtra("filePath", adapter.selectedComposition.audioPath);
            intent.putExtra("lrcPath", adapter.selectedComposition.lyricPath);
            intent.putExtra("name", adapter.selectedComposition.songName);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            ToastUtil.showErrorToast("请先选择歌曲");
        }
    }

    private void startTask(String userId) {
        request = new GetUploadedCompositionListTask.GetUploadedCompositionListRequest(userId);
        // Pages are up to 100 items each.
        request.count = 100;
        task = new GetUploadedCompositionListTask(this, request,
                new OnTaskCompleteListener<ArrayList<CompositionModel>>() {
                    public void onTaskLoadMoreComplete(ArrayList<CompositionModel> result) {

                        // A null or empty page ends the paging chain, so nothing further is
                        // requested.
                        if (isFinishing() || result == null || result.size() <= 0) {
                            return;
                        }
                        list_composition.addAll(result);
                        setAapter();
                        // The next offset is the number of items already held. For example, after
                        // pages of 100 and 60 items, start becomes 160.
                        request.start = list_composition.size();
                        task.start(true);
                    }

                    @Override
                    public void onTaskFailed(String msg, int code) {

                    }

                    @Override
                    public void onTaskCancel() {
                    }

                    @Override
                    public void onTaskComplete(ArrayList<CompositionModel> result) {
                        if (isFinishing() || result == null) {
                            return;
                        }

                        // A full load replaces the uploaded list, as on a header refresh, instead
                        // of appending to it.
                        list_composition.clear();
                        list_composition.addAll(result);
                        setAapter();
                        // An empty first page leaves the list empty and requests no more pages.
                        if (result.size() > 0) {
                            request.start = list_composition.size();
                            task.start(true);
                        }
                    }
                });
        task.needToast = true;
        task.start();
    }

    private void getRecommendSong() {

        new GetRecommandSongsTask(AlbumMusicListNewActivity.this, null, this).start();

    }

    @Override
    public void onTaskComplete(ArrayList<CompositionModel> result) {
        // An empty or null recommendation result keeps whatever recommendations were shown before.
        if (isFinishing() || result == null || result.size() <= 0) {
            return;
        }
        list_recommand.clear();
        list_recommand.addAll(result);
        setAapter();
    }

    @Override
    public void finish() {
        // The controller is still null when init closes early for a missing user, which is why it
        // is checked here.
        if (controller != null) {
            controller.finish();
        }
        super.finish();
        // Runs after super.finish so that the slide-down exit replaces the default transition.
        overridePendingTransition(0, R.anim.out_up_to_bottom);
    }

    @Override
    public void onHeaderRefresh(Refreshable refresh) {
        // The refresh is delegated to the uploaded-list task and any playing preview is stopped.
        // With no task yet, the indicator is simply closed.
        if (task != null) {
            task.onHeaderRefresh(refresh);
            if (controller != null) {
                controller.stopPlay();
            }
        } else {
            refresh.refreshComplete();
        }
    }

    private void setAapter() {

        // Groups are rebuilt from scratch each time, and a group appears only while its list is
        // non-empty.
        map.clear();
        if (list_composition.size() > 0) {
            map.put("已上传歌曲", list_composition);
            // Refresh is completed and enabled only once uploaded songs exist, so an empty upload
            // list leaves pull-to-refresh off.
            listView.refreshComplete();
            listView.setRefreshable(true);
        }
        if (list_recommand.size() > 0) {
            map.put("推荐歌曲", list_recommand);
        }
        // The map entries are copied into a new list in key order, giving the adapter a stable
        // group order.
        adapter.setList(new ArrayList<>(map.entrySet()));
        int groupCount = adapter.getGroupCount();
        // Every group is expanded after each rebuild, since rebuilding can add a group that would
        // otherwise start collapsed.
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView listView, View paramView,
                                int groupPosition, long id) {

        // Returning true consumes the group click, so the user cannot collapse a group.
        return true;
    }

    @Override
    public void onTaskLoadMoreComplete(ArrayList<CompositionModel> result) {


    }

    @Override
    public void onTaskFailed(String msg, int code) {


    }

    @Override
    public void onTaskCancel() {


    }


}

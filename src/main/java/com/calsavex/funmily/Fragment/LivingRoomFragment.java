/*
 * Builds a home screen with a pull-to-refresh song list whose header holds an auto-scrolling
 * banner pager and six shortcut buttons, plus a top bar with search, scan and playlist entries.
 * init wires the views and starts three background loads: recommended songs after a 500 ms delay,
 * then the banner config and the button icons at once. Banner results feed bannerAdapter, and
 * onPreDraw hides the pager if no banners have arrived by the first laid-out frame; onResume and
 * onPause start and stop its auto-scroll. Button icons are cached as files named by the MD5 of
 * their URL and applied through setSongButton and setViewStateList.
 */
package com.calsavex.funmily.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.activity.OrderedSongActivity;
import com.calsavex.funmily.activity.SearchSongActivity;
import com.calsavex.funmily.activity.SingerClassfiyActivity;
import com.calsavex.funmily.activity.SongClassifyListActivity;
import com.calsavex.funmily.activity.SongHistoryListActivity;
import com.calsavex.funmily.activity.my.SyncRecordActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.adapter.LivingRoomBannerAdapter;
import com.calsavex.funmily.adapter.MainListOrderSongAdaper;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.GetVodCountManager;
import com.calsavex.funmily.model.LivingRoomBanner;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.song.SongButtonEntity;
import com.calsavex.funmily.model.song.SongsEntity;
import com.calsavex.funmily.task.songHandler.GetHomePageSongButtonsTask;
import com.calsavex.funmily.task.songHandler.GetRecommendedSongsTask;
import com.calsavex.funmily.task.userHandler.GetBannersConfTask;
import com.calsavex.funmily.util.BoxStatusUtils;
import com.calsavex.funmily.util.zxing.CaptureActivity;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.DigestUtil;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.widget.PointAutoFlingViewPager;
import com.obtazo.library.widget.ReFreshListView;

import java.io.File;
import java.util.ArrayList;

public class LivingRoomFragment extends AbsFragment implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener {

    public static final String TAG = "LivingRoomFragment";


    /**
     * Backs the list rows; when the recommended-songs request fails, its failure path may fill
     * this adapter with a single placeholder entry.
     */
    private MainListOrderSongAdaper mAdapter;
    /**
     * Kept in a field so its own failure callback can read the request's start offset and tell a
     * first-page failure from a load-more one.
     */
    GetRecommendedSongsTask getRecommendedSongsTask;
    /**
     * Filled by GetVodCountManager in startGetVodCount.
     */
    public TextView tv_num;
    /**
     * Refreshed from Constants.getDeviceInfo() in init and on every onResume; null while no device
     * info is stored.
     */
    private String deviceId;

    private ReFreshListView refresh_listview;
    private TextView tvSongClassify;
    private TextView tvSongSinger;
    private TextView tvSongSpeial;
    private TextView tvCategory;

    private TextView tv_has_sing;
    private TextView tv_offline;
    private TextView tv_sync_song;

    private View emptyView;
    private View layout_top_title;
    private View headView;
    /**
     * Message text inside emptyView; startTask sets it before the first request.
     */
    private TextView tv;
    private PointAutoFlingViewPager bannerViewPager;
    /**
     * startGetBannersConfTask treats getCount as a possibly large page count and getRealCount as
     * the number of banners.
     */
    private LivingRoomBannerAdapter bannerAdapter;

    @Override
    protected int getViewId() {

        return R.layout.fragment_living_room_layout;
    }


    @Override
    protected void init() {

        refresh_listview = (ReFreshListView) findViewById(R.id.refresh_listview);
        refresh_listview.setBackgroundDrawable(null);
        refresh_listview.setSelector(R.color.transparent);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent and handed to setEmptyView, so the list shows it while the
        // adapter is empty.
        emptyView = inflater.inflate(R.layout.layout_no_local_songs, null, false);
        tv = (TextView) emptyView.findViewById(R.id.tv);
        layout_top_title = findViewById(R.id.layout_top_title);
        // The header carries the banner and every shortcut button except the top bar's, so those
        // views are looked up in headView rather than in the fragment layout.
        headView = View.inflate(getActivity(), R.layout.list_main_head_layout, null);
        bannerViewPager = (PointAutoFlingViewPager) headView.findViewById(R.id.viewPager);
        // The header is added before setAdapter, which older Android versions require.
        refresh_listview.addHeaderView(headView);
        refresh_listview.setEmptyView(emptyView);
        mAdapter = new MainListOrderSongAdaper();
        refresh_listview.setAdapter(mAdapter);
        tv_num = (TextView) findViewById(R.id.tv_num);

        tvSongClassify = (TextView) headView.findViewById(R.id.tv_song_classify);
        tvSongSinger = (TextView) headView.findViewById(R.id.tv_song_singer);
        tvSongSpeial = (TextView) headView.findViewById(R.id.tv_song_special);
        tv_has_sing = (TextView) headView.findViewById(R.id.tv_has_sing);

        tv_offline = (TextView) headView.findViewById(R.id.tv_offline);
        tv_sync_song = (TextView) headView.findViewById(R.id.tv_sync_song);

        tvCategory = (TextView) headView.findViewById(R.id.tv_category);
        bannerViewPager.setAdapter(bannerAdapter = new LivingRoomBannerAdapter());
        bannerViewPager.getPointLay().setSelectedColor(Color.parseColor("#ff4ad0f5"));
        bannerViewPager.getPointLay().setUnselectedColor(Color.parseColor("#9affffff"));
        bannerViewPager.getPointLay().setPointWidth(DipUtil.getIntDip(8));
        // Runs once after the first layout: it removes itself, then sets the banner height to
        // 280/750 of the screen width. For example, a 1080 px wide screen gives 1080 * 280 / 750 =
        // 403 px after integer division.
        bannerViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bannerViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                bannerViewPager.getLayoutParams().height = DipUtil.getScreenWidth() * 280 / 750;
                bannerViewPager.requestLayout();
            }
        });

        getDeviceId();
        // Recommended songs load 500 ms later, while the banners and button icons start loading at
        // once.
        MainHandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTask();
            }
        }, 500);
        startGetBannersConfTask();
        startChangeIconTask();
    }


    public void getDeviceId() {
        UdpReceiveModel model = Constants.getDeviceInfo();

        deviceId = model == null ? null : model.deviceId;
    }


    @Override
    protected void initListeners() {

        tvSongSinger.setOnClickListener(this);
        tvSongClassify.setOnClickListener(this);
        tvSongSpeial.setOnClickListener(this);
        tv_has_sing.setOnClickListener(this);
        tv_offline.setOnClickListener(this);
        tv_sync_song.setOnClickListener(this);
        layout_top_title.findViewById(R.id.tv_nav_input).setOnClickListener(this);
        layout_top_title.findViewById(R.id.iv_nav_scan).setOnClickListener(this);
        layout_top_title.findViewById(R.id.iv_nav_playlist).setOnClickListener(this);

        headView.findViewById(R.id.layout_open_live).setOnClickListener(this);
        headView.findViewById(R.id.layout_pwd).setOnClickListener(this);

        // Lets onPreDraw decide the pager's visibility once it has been laid out.
        bannerViewPager.getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host activity extends BaseActivity. refresh_listview is null if
        // init has not run yet.
        if (getActivity() != null && refresh_listview != null) {
            ((BaseActivity) getActivity()).setRefreshView(refresh_listview);
        }
    }

    public void onResume() {
        super.onResume();
        // Auto-scroll restarts only when banners are shown, so a pager hidden for lack of banners
        // stays still.
        if (bannerViewPager.getVisibility() == View.VISIBLE) {
            bannerViewPager.getViewPager().startAutoFling();
        }
        getDeviceId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the pager does not scroll while the fragment is paused.
        bannerViewPager.getViewPager().stopAutoFling();
    }


    private void startTask() {
        // Runs from the 500 ms post in init. It sets the section title and the empty-list hint,
        // then starts the request with refresh_listview passed into the task.
        if (tvCategory != null) {
            tvCategory.setText("推荐歌曲");
            tv.setText("无推荐歌曲，请下拉刷新");
            getRecommendedSongsTask = new GetRecommendedSongsTask(refresh_listview, new GetRecommendedSongsTask.GetRecommandedSongsRequest(), new OnTaskCompleteListener<ArrayList<SongsEntity>>() {
                @Override
                public void onTaskComplete(ArrayList<SongsEntity> result) {

                }

                @Override
                public void onTaskFailed(String errorString, int errorCode) {
                    if (refresh_listview != null && mAdapter != null) {
                        // The fallback applies only to a failure on the first page (start 0) with
                        // nothing shown yet. In that case one placeholder row is set, earlier
                        // results are not replaced, and load-more failures change nothing.
                        if (((LoadMoreRequest) getRecommendedSongsTask.request).start == 0) {
                            if (mAdapter.getCount() == 0) {
                                ArrayList<SongsEntity> songs = new ArrayList<>();
                                SongsEntity entity = new SongsEntity();
                                entity.uid = "ffffffffffff" + "ffffffffff0";
                                entity.songName = "清唱";
                                entity.singerName = "";
                                songs.add(entity);
                                mAdapter.setList(songs);
                            }
                        }
                    }
                }

                @Override
                public void onTaskCancel() {

                }

                @Override
                public void onTaskLoadMoreComplete(ArrayList<SongsEntity> result) {

                }
            });
            getRecommendedSongsTask.start();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_nav_playlist:
                //已预点歌曲
                startActivity(new Intent(getActivity(), OrderedSongActivity.class));
                break;
            case R.id.iv_nav_scan:
                //二维码 扫二维码
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                // Started through the activity, so the scan result goes to the activity's
                // onActivityResult under Constants.SCAN_CODE_REQUEST, not to this fragment.
                getActivity().startActivityForResult(intent, Constants.SCAN_CODE_REQUEST);
                break;
            case R.id.tv_sync_song:
                //同步
                if (!BoxStatusUtils.checkBoxStatus(getActivity())) return;

                startActivity(new Intent(getActivity(), SyncRecordActivity.class));
                break;
            case R.id.tv_offline:
                //已缓存
                Intent intent1 = new Intent(getActivity(), SongHistoryListActivity.class);
                intent1.putExtra("type", SongHistoryListActivity.SongListType.cached);
                startActivity(intent1);
                break;
            case R.id.tv_has_sing:
                //历史
                Intent intent2 = new Intent(getActivity(), SongHistoryListActivity.class);
                intent2.putExtra("type", SongHistoryListActivity.SongListType.hasSung);
                startActivity(intent2);
                break;
            case R.id.tv_song_classify://歌曲分类
                Intent i = new Intent(getActivity(), SongClassifyListActivity.class);
                i.putExtra("type", SongClassifyListActivity.SongClassType.classtype);
                // The next screen's title is the button's current text, which startChangeIconTask
                // may have replaced with a server-supplied name.
                i.putExtra("title", ((TextView) v).getText());
                startActivity(i);

                break;
            case R.id.tv_song_special://特色点歌
                Intent it = new Intent(getActivity(), SongClassifyListActivity.class);
                it.putExtra("type", SongClassifyListActivity.SongClassType.specail);
                it.putExtra("title", ((TextView) v).getText());
                startActivity(it);
                break;

            case R.id.tv_song_singer://歌星字母分类
                Intent in = new Intent(getActivity(), SingerClassfiyActivity.class);
                in.putExtra("title", ((TextView) v).getText());
                startActivity(in);
                break;


            case R.id.tv_nav_input:
                //文字搜索
                startActivity(new Intent(getActivity(), SearchSongActivity.class));
                break;

        }
    }


    @Override
    public boolean onPreDraw() {
        if (bannerViewPager.getWidth() > 0) {
            bannerViewPager.getViewTreeObserver().removeOnPreDrawListener(this);
            if (bannerAdapter.getCount() == 0) {
                bannerViewPager.setVisibility(View.GONE);
            }
            return false;
        }
        return true;
    }

    private void startGetBannersConfTask() {
        new GetBannersConfTask(getActivity(), new OnTaskCompleteListener<ArrayList<LivingRoomBanner>>() {
            @Override
            public void onTaskComplete(ArrayList<LivingRoomBanner> result) {
                bannerViewPager.getViewPager().setDuration(3000);
                bannerAdapter.setList(result);
                // A null or empty result hides the pager and stops auto-scroll, and onResume then
                // leaves it stopped because it checks visibility.
                if (result == null || result.isEmpty()) {
                    bannerViewPager.setVisibility(View.GONE);
                    bannerViewPager.getViewPager().stopAutoFling();
                } else {
                    // Counts above 10000 are capped first. Example: getCount 10000 and 3 real
                    // banners give (10000 / 3 >> 1) * 3 = (3333 >> 1) * 3 = 1666 * 3 = 4998.
                    // Division binds before the shift, so the start is a multiple of the real
                    // count near the middle, with about as many pages before it as after it.
                    int num = bannerAdapter.getCount();
                    if (num > 10000) {
                        num = 10000;
                    }
                    //初始位置
                    int position = (num / bannerAdapter.getRealCount() >> 1) * bannerAdapter.getRealCount();

                    bannerViewPager.getViewPager().setCurrentItem(position, false);
                    bannerViewPager.setVisibility(View.VISIBLE);
                    bannerViewPager.getViewPager().startAutoFling();


                }

            }

            @Override
            public void onTaskLoadMoreComplete(ArrayList<LivingRoomBanner> result) {
                LogUtil.d("startGetBannersConfTask", "onTaskLoadMoreComplete");
            }

            @Override
            public void onTaskFailed(String errorString, int errorCode) {
                LogUtil.d("startGetBannersConfTask", "onTaskFailed" + "=>" + errorString.toString());
            }

            @Override
            public void onTaskCancel() {
                LogUtil.d("startGetBannersConfTask", "onTaskCancel");
            }
        }).start();
    }

    /**
     * Refreshes the count shown in tv_num. The work runs 500 ms later through GetVodCountManager,
     * which is given the view to update.
     */
    public void startGetVodCount() {
        MainHandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                GetVodCountManager.getVodCount(getActivity(), tv_num);
            }
        }, 500);
    }

    /**
     * Requests the header button config with request type "1" and, on success, applies the entries
     * by position to the six shortcut buttons.
     */
    public void startChangeIconTask() {
        String type = "1";
        GetHomePageSongButtonsTask.GetHomePageSongButtonsRequest request = new GetHomePageSongButtonsTask.GetHomePageSongButtonsRequest(type);
        GetHomePageSongButtonsTask task = new GetHomePageSongButtonsTask(getActivity(), request, new OnTaskCompleteListener<ArrayList<SongButtonEntity>>() {
            @Override
            public void onTaskComplete(ArrayList<SongButtonEntity> result) {
                // A null result or one with fewer than six entries leaves every button at its
                // layout default. Indices 0 to 5 map in fixed order to classify, singer, special,
                // sung, cached and sync.
                if (result == null || result.size() < 6) {
                    return;
                }
                setSongButton(tvSongClassify, result.get(0).nodeSource, result.get(0).nodeName);//歌曲分类
                setSongButton(tvSongSinger, result.get(1).nodeSource, result.get(1).nodeName);//歌星字母分类
                setSongButton(tvSongSpeial, result.get(2).nodeSource, result.get(2).nodeName);//特色点歌
                setSongButton(tv_has_sing, result.get(3).nodeSource, result.get(3).nodeName);//已唱歌曲
                setSongButton(tv_offline, result.get(4).nodeSource, result.get(4).nodeName);//已缓存
                setSongButton(tv_sync_song, result.get(5).nodeSource, result.get(5).nodeName);//同步歌曲
            }

            @Override
            public void onTaskLoadMoreComplete(ArrayList<SongButtonEntity> result) {

            }

            @Override
            public void onTaskFailed(String errorString, int errorCode) {

            }

            @Override
            public void onTaskCancel() {

            }
        });
        task.start();
    }

    /**
     * Looks for a cache file named by the MD5 of url inside Constants.getHtml5Path(). A null
     * button returns at once, before any download.
     */
    public void setSongButton(final TextView btn ,String url, final String btnName){
        if (btn == null) {
            return;
        }
        String filename = DigestUtil.getMD5Str(url);
        File file = new File(Constants.getHtml5Path(), filename);
        // When the file is already cached, it is applied right away. Otherwise setViewStateList
        // runs after a fresh download.
        if (!file.exists()) {
            // The observer may report from another thread, so the icon is applied through
            // runOnUiThread, and only while the activity exists and is not finishing.
            FileDownLoadManager.download(url, null, Constants.getHtml5Path(), new FileDownLoadManager.DownloadObserver() {

                @Override
                public void onDownloadFinish(final String url, final File file) {
                    Log.i(TAG, "onDownloadFinish: " + file.getPath() + "  " + url);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setViewStateList(btn, file,  btnName);
                            }
                        });
                    }
                }

                @Override
                public void onDownloadFail(String url, int code, String msg) {
                    super.onDownloadFail(url, code, msg);
                    Log.i(TAG, "onDownloadFail: " + url);
                }
            });
        } else {
            setViewStateList(btn, file, btnName);
        }
    }


    /**
     * Replaces the top compound drawable of view with the image in file and sets its text. The
     * view must already have a top drawable, because its bounds are copied so the new image keeps
     * the same size.
     */
    public void setViewStateList(TextView view, File file, String text) {
        // Index 1 of getCompoundDrawables is the top drawable, in the order left, top, right,
        // bottom.
        Rect real = view.getCompoundDrawables()[1].getBounds();
        // A missing file changes nothing, not even the text.
        if (file.exists()) {
            // createFromPath returns null for an undecodable file, and the button is then left as is.
            Drawable normalDrawable = Drawable.createFromPath(file.getPath());//正常状态
            if (normalDrawable == null) {
                return;
            }
            normalDrawable.setBounds(real);

            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_selected}, normalDrawable);
            view.setCompoundDrawables(null, normalDrawable, null, null);//左上右下
            view.setText(text);
        }
    }
}

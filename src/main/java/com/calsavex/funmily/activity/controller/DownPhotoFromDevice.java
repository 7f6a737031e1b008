/*
 * Keeps one shared instance that asks a box device for photos newer than a saved time, downloads
 * each one and moves it into the photos folder. startTask sends a PhotoTask, and its result fills
 * map_pic keyed by file path. startDownLoad then either shows a start prompt, when the sync was
 * not asked for by the user, or sets max and starts a download for every pending entry on a
 * background thread. The download callbacks take each entry out of map_pic, putting failures in
 * map_pic_failed, and changeSize redraws the progress panel from the two maps and max. init
 * supplies the activity and panel views that these steps use, and the click listener drives start,
 * retry and dismiss.
 */
package com.calsavex.funmily.activity.controller;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.dbhelper.BoxDeviceDbHelper;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.activity.util.PhotoTimeBox;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.model.box.BoxPhotoModel;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.box.PhotoTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 从设备上下载照片的管理
 */
public class DownPhotoFromDevice extends FileDownLoadManager.DownloadObserver implements OnTaskCompleteListener<ArrayList<BoxPhotoModel>>
{
    /**
     * Photos of the current round still to download, keyed by file path, which is also the
     * download URL the callbacks receive. A concurrent map lets callbacks remove entries while the
     * download thread is still iterating its keys.
     */
    private final ConcurrentHashMap<String, BoxPhotoModel> map_pic = new ConcurrentHashMap<String, BoxPhotoModel>();
    /**
     * Photos whose download failed in this round; retry moves them back into map_pic, and a new
     * request or dismiss clears them.
     */
    private final ConcurrentHashMap<String, BoxPhotoModel> map_pic_failed = new ConcurrentHashMap<String, BoxPhotoModel>();
    private String TAG = "DownImage";
    public boolean isFirst = true;

    /**
     * Size of map_pic when the current download pass began; progress is max minus what is still in
     * map_pic.
     */
    public int max;
    /**
     * The newest photo time of the current round, saved once every photo of it has come down.
     */
    private long newestTime;

    //------------相关控件-----------
    private Activity activity;
    private View rl_progress;
    private ProgressBar progressBar;
    private TextView tv_content;
    private View iv_icon;
    private View iv_delete;
    private View iv_retry;
    private View iv_start;

    private String deviceId;
    /**
     * True once the user asked for the sync. While false, startDownLoad only shows the start
     * prompt with the photo count and downloads nothing.
     */
    private boolean isUserClick;

    //----------------单例--------------//
    public static DownPhotoFromDevice getInstance()
    {
        // Created on the first call, and later calls return the same object, so the maps and round
        // state outlive any one screen that calls init.
        if (downPhotoFromDevice == null)
        {
            downPhotoFromDevice = new DownPhotoFromDevice();
        }
        return downPhotoFromDevice;
    }

    /**
     * 初始化控件
     *
     * @param activity
     * @param rl_progress
     */
    public void init(Activity activity, View rl_progress)
    {
        this.activity = activity;
        this.rl_progress = rl_progress;
        progressBar = (ProgressBar) rl_progress.findViewById(R.id.progress);
        tv_content = (TextView) rl_progress.findViewById(R.id.tv_content);
        iv_icon = rl_progress.findViewById(R.id.iv_icon);
        iv_delete = rl_progress.findViewById(R.id.iv_delete);
        iv_retry = rl_progress.findViewById(R.id.iv_retry);
        iv_start = rl_progress.findViewById(R.id.iv_start);

        // A round from an earlier screen is still waiting for the start click, so the new views
        // show the start prompt again; a running round goes straight to the progress state with
        // the saved max.
        if (map_pic.size() > 0 && !isUserClick)
        {
            startDownLoad();
        } else if (map_pic.size() > 0)
        {
            showOrHiddenView(2);
            progressBar.setMax(max);
            changeSize();
        }
        // Listeners are attached after the panel state is restored, so they always refer to this
        // screen's views.
        initListener();
    }

    public void initListener()
    {
        iv_delete.setOnClickListener(onClickListener);
        iv_retry.setOnClickListener(onClickListener);
        iv_start.setOnClickListener(onClickListener);
    }

    private void setIsUserClick(boolean isUserClick)
    {
        this.isUserClick = isUserClick;
    }

    public void start(UdpReceiveModel model, boolean userClick)
    {
        // When the user asks for a sync while a round found by an automatic check is waiting,
        // callOnClick runs the start branch of onClickListener. That branch sets isUserClick and
        // begins downloading, and the start(model) call below then finds map_pic non-empty and
        // only shows the already-syncing toast.
        if (userClick == true && !isUserClick)
        {
            //如果用户主动点击，则激活功能
            if(map_pic.size() > 0)
            {
                iv_start.callOnClick();
            }
        }
        setIsUserClick(userClick);
        start(model);
    }

    /**
     * 开始下载
     *
     * 1.访问服务器，获取图片数据
     * 2.下载图片
     */
    private void start(UdpReceiveModel model)
    {
        // A round still waiting or downloading blocks a new request, and only a user call is told
        // so by a toast.
        if (map_pic.size() > 0)
        {
            if (isUserClick)
                ToastUtil.showOkToast("照片正在同步");
            return;
        }
        map_pic.clear();
        // Old failures are dropped so the new round's success and failure totals count only its
        // own photos.
        map_pic_failed.clear();
        startTask(model);
    }

    private void startTask(UdpReceiveModel model)
    {
        if (model == null)
            return;

        // The device model is saved to the database before the request is sent.
        BoxDeviceDbHelper dbHelper = new BoxDeviceDbHelper();
        dbHelper.save(model);
        dbHelper.close();

        String address = model.getAddress();
        String boxUrl = address + "family/command/snapshot";
        deviceId = model.deviceId;
        // The device's last saved photo time goes into the request as a string; onDownloadFinish
        // keeps that time up to date as files arrive.
        PhotoTask photoTask = new PhotoTask(activity, boxUrl, address, new PhotoTask.PhotoRequest("" + PhotoTimeBox.getInstance().getLastModifyTime(model.deviceId), 500));
        photoTask.addListenerWithOutPost(this);
        photoTask.needToast = false;
        photoTask.start();
        LogUtil.e(TAG, "boxUrl:" + boxUrl + " deviceId:" + deviceId);
    }

    @Override
    public void onTaskComplete(ArrayList<BoxPhotoModel> result)
    {
        LogUtil.e(TAG, "result.size:" + result.size());
        isFirst = false;
        // newestTime is reset and then takes the largest time in the list, e.g. times 100, 250 and
        // 180 give 250. Entries with the same filePath overwrite each other, so map_pic can end up
        // smaller than the result.
        newestTime = 0;
        for (int i = 0; i < result.size(); i++)
        {
            BoxPhotoModel model = result.get(i);
            map_pic.put(model.filePath, model);
            newestTime = Math.max(newestTime, model.lastModifiedTime);
        }
        startDownLoad();
    }

    @Override
    public void onTaskFailed(String msg, int errorCode)
    {
        // A failed request still runs startDownLoad. map_pic is normally empty here, so a user
        // sync gets the no-photos toast and an automatic one does nothing.
        startDownLoad();
    }

    private void startDownLoad()
    {
        LogUtil.e(TAG, "startDown");

        // Automatic round: only the prompt with the count is shown, and downloading waits until
        // iv_start is clicked.
        if (!isUserClick)
        {
            if (map_pic.size() > 0)
            {
                if (canChangeView())
                {
                    showOrHiddenView(1);
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            tv_content.setText("检测到最近一次盒子上新增" + map_pic.size() + "张照片");
                        }
                    });
                }
            }
            return;
        }

        int size = map_pic.size();
        if (size > 0)
        {
            // On retry map_pic holds only the failed photos, so max becomes that count. For
            // example, 3 failures out of 10 give a new bar counting 0/3.
            max = size;

            if (canChangeView())
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showOrHiddenView(2);
                        progressBar.setMax(max);
                    }
                });
            }
            // Shows 0/max before any download has finished.
            changeSize();

            // Downloads are started one after another off the UI thread. Their callbacks may
            // remove entries while this loop is still running.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    for (String key : map_pic.keySet())
                    {
                        down(map_pic.get(key));
                    }
                }
            }).start();
        } else
        {
            ToastUtil.showOkToast("没有可同步的照片");
        }
    }

    private void down(BoxPhotoModel model)
    {
        // Each file goes to the cache path with this object as observer. The URL is the filePath,
        // which is why the callbacks look up map_pic by url.
        FileDownLoadManager.download(model.filePath, null, MApplication.getInstance().getCachePath(), this);
    }

    @Override
    public void onDownloadStart(String url, int totalsSize)
    {
        super.onDownloadStart(url, totalsSize);
        LogUtil.e(TAG, "onDownloadStart " + url);
    }

    @Override
    public void onDownloadFinish(String url, File file)
    {
        // A URL no longer in map_pic, for example after dismiss cleared the maps, leaves its file
        // in the cache, and only the progress is refreshed.
        BoxPhotoModel model = map_pic.remove(url);
        if (model != null)
        {
            LogUtil.e(TAG, "onDownloadFinish set time:" + model.lastModifiedTime + "    " + model.filePath);
            // The time is saved as files finish, so the next request starts after it; it stops short
            // of any photo of this round still to come or failed, which the next sync asks for
            // again, and is the round's newest once all came down (it never moves back).
            long time = map_pic.isEmpty() && map_pic_failed.isEmpty() ? newestTime : model.lastModifiedTime;
            // Example: a round with times 100, 200 and 300. If 200 finishes first, the time is
            // min(200, 99, 299) = 99. If 100 has failed, every later save stays at 99. If all
            // three finish, the last one saves newestTime, 300.
            for (BoxPhotoModel open : map_pic.values())
                time = Math.min(time, open.lastModifiedTime - 1);
            for (BoxPhotoModel open : map_pic_failed.values())
                time = Math.min(time, open.lastModifiedTime - 1);
            PhotoTimeBox.getInstance().setLastModifyTime(deviceId, time);
            // The finished file keeps its name but moves from the cache into the photos folder,
            // and the new path is handed to Util.scanFile.
            File newFile = new File(MApplication.getInstance().getPhotos(), file.getName());
            FileUtil.renameTo(file, newFile);
            Util.scanFile(activity, newFile.getAbsolutePath());
        }
        changeSize();
    }

    @Override
    public void onDownloadFail(String url, int totalsSize, String msg)
    {
        super.onDownloadFail(url, totalsSize, msg);
        LogUtil.e(TAG, "onDownloadFail " + url);
        // A failed entry moves to map_pic_failed, so changeSize counts it among the failures and
        // retry can queue it again.
        BoxPhotoModel model = map_pic.remove(url);
        if (model != null)
        {
            map_pic_failed.put(url, model);
        }

        changeSize();
    }

    /**
     * The posted Runnable reads the maps when it runs on the UI thread, not when this is called.
     * Example: max 10 with 7 left shows 3/10. With 0 left and 2 failed it switches to state 4,
     * reporting 8 synced and 2 failed.
     */
    private synchronized void changeSize()
    {
        if (canChangeView() && rl_progress != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    int remainCount = map_pic.size();
                    int currentCount = max - remainCount;
                    LogUtil.e(TAG, "正在同步(" + currentCount + "/" + max + ")");
                    tv_content.setText("正在同步(" + currentCount + "/" + max + ")");
                    progressBar.setProgress(currentCount);
                    if (remainCount <= 0)
                    {
                        int failed = map_pic_failed.size();
                        if (failed == 0)
                        {
                            //全部成功
                            showOrHiddenView(3);
                            tv_content.setText("同步成功！共" + max + "张，请去本地相册查看");
                        } else
                        {
                            //部分成功
                            showOrHiddenView(4);
                            tv_content.setText("成功同步" + (max - failed) + "张，失败" + failed + "张");
                        }
                    }
                }
            });

        }
    }

    //最新页面是否可修改
    private boolean canChangeView()
    {
        // A null activity, meaning init was never called, or a finishing one blocks every view
        // update.
        return !(activity == null || activity.isFinishing());
    }

    /**
     * 显示或隐藏控件
     *
     * @param type 1，显示开始按钮 2，显示进度条 3，同步成功 4，部分失败 5，隐藏
     */
    private void showOrHiddenView(final int type)
    {
        // Posting to the UI thread lets callers on the download thread use this. A type outside 1
        // to 5 changes nothing.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (type)
                {
                    case 1://开始同步页面
                        rl_progress.setVisibility(View.VISIBLE);
                        iv_icon.setVisibility(View.GONE);
                        iv_retry.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        tv_content.setVisibility(View.VISIBLE);
                        iv_start.setVisibility(View.VISIBLE);
                        iv_delete.setVisibility(View.VISIBLE);
                        break;
                    case 2://同步中页面
                        rl_progress.setVisibility(View.VISIBLE);
                        iv_icon.setVisibility(View.VISIBLE);
                        iv_retry.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        tv_content.setVisibility(View.VISIBLE);
                        iv_start.setVisibility(View.GONE);
                        iv_delete.setVisibility(View.GONE);
                        break;
                    case 3://同步成功
                        rl_progress.setVisibility(View.VISIBLE);
                        iv_icon.setVisibility(View.VISIBLE);
                        iv_retry.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        tv_content.setVisibility(View.VISIBLE);
                        iv_start.setVisibility(View.GONE);
                        iv_delete.setVisibility(View.VISIBLE);
                        break;
                    case 4://部分失败
                        rl_progress.setVisibility(View.VISIBLE);
                        iv_icon.setVisibility(View.VISIBLE);
                        iv_retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        tv_content.setVisibility(View.VISIBLE);
                        iv_start.setVisibility(View.GONE);
                        iv_delete.setVisibility(View.VISIBLE);
                        break;
                    case 5://隐藏
                        rl_progress.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    //----------------点击事件--------------//
    public View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // Dismiss drops the whole round from both maps. Downloads still in progress then
                // find no entry when they finish.
                case R.id.iv_delete:
                    //删除
                    if (canChangeView())
                    {
                        map_pic.clear();
                        map_pic_failed.clear();
                        rl_progress.setVisibility(View.GONE);
                    }
                    break;
                case R.id.iv_retry:
                    //重试
                    if (canChangeView())
                    {
                        // Failed photos are queued again and the user flag is set, so
                        // startDownLoad downloads at once with max equal to the failed count.
                        setIsUserClick(true);
                        for (String key : map_pic_failed.keySet())
                        {
                            map_pic.put(key, map_pic_failed.get(key));
                        }
                        map_pic_failed.clear();
                        startDownLoad();
                    }
                    break;
                case R.id.iv_start:
                    //开始
                    if (canChangeView())
                    {
                        // The user flag is set before startDownLoad so the waiting round is
                        // downloaded instead of prompted again.
                        setIsUserClick(true);
                        startDownLoad();
                    }
                    break;
            }
        }
    };

    @Override
    public void onTaskCancel()
    {
    }

    @Override
    public void onTaskLoadMoreComplete(ArrayList<BoxPhotoModel> result)
    {
    }

    /**
     * The one shared instance, filled the first time getInstance is called.
     */
    public static DownPhotoFromDevice downPhotoFromDevice;
}

/*
 * Binds a list of locally recorded video items to rows that show a cover, play the video inline on
 * a TextureView, upload it and share it. All rows share one MediaPlayer and one Surface. A play
 * tap stops the previous row through stop(), marks the tapped row as mCurVideoViewHolder and calls
 * start(), which prepares the player on the latest available surface; the surface callbacks and
 * onCompletion then restart or reset that row. A loop started in the constructor posts a progress
 * refresh to the main thread once a second. Upload callbacks find the model in the list and the
 * row by a file-path tag set in getView, then update status and the circular progress.
 */
package com.calsavex.funmily.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.util.SimplePlayerActivity;
import com.calsavex.funmily.activity.util.WSUploadSightController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.sight.CreateSightTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.MySeekBar;
import com.obtazo.library.widget.progress.CircleProgressView;
import com.umeng.socialize.media.UMImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalRecordAdapter2 extends AbsAdapter<VideoCopysModel> implements WSUploadSightController.onGetUploadUrlListener,
    View.OnTouchListener, MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener {
  /**
   * Log tag shared by every log call in this adapter.
   */
  public static final String TAG = LocalRecordAdapter.class.getSimpleName();
  private LayoutInflater mInflater;
  /**
   * Every inflated row is kept here so upload callbacks can find a row by its file-path tag; the
   * list only grows as new rows are inflated.
   */
  private List<View> convertViews = new ArrayList<>();
  private int mHorizentalSpace = DipUtil.getIntDip(10.0F);
  private SharePopupWindow sharePopupWindow;
  /**
   * Surface wrapped around whichever row's SurfaceTexture most recently became available, since
   * all rows register this adapter as their texture listener; null after any texture is destroyed.
   */
  private Surface mSurface;
  /**
   * Item last passed to share(), read by the dialog listener when the user confirms uploading
   * first.
   */
  private VideoCopysModel mShareModel;

  public LocalRecordAdapter2(Context context) {
    // The context must be an Activity: the progress loop, the uploader and the share popup all
    // cast it. mCurrentRunnable is a field initializer, so it is already set when the next line
    // starts the thread.
    this.mContext = context;
    //每秒刷新一次播放进度
    new Thread(mCurrentRunnable).start();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder vh;
    if (convertView == null) {
      if (mInflater == null) {
        mInflater = (LayoutInflater) parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }
      // New rows are inflated only when there is no recycled view; the sizing and listener wiring
      // below run once per inflated row, not on every bind.
      convertView = mInflater.inflate(R.layout.layout_local_records3, parent ,false);
      vh = ViewHolder.create((RelativeLayout) convertView);
      ViewGroup.LayoutParams ivlayoutParams = vh.iv.getLayoutParams();
      ViewGroup.LayoutParams vvlayoutParams = vh.vv.getLayoutParams();
      int screenW = DipUtil.getScreenWidth();
      ivlayoutParams.width = screenW;
      //按照3：4来匹配图片的尺寸
      ivlayoutParams.height = (int) (screenW * 4.0/ 3) ;
      Log.e(TAG, "getView: iv width:" + ivlayoutParams.width + "  height:" + ivlayoutParams.height + "  vh.iv.getWidth:" + vh.iv.getWidth() + "   view.getWidth:" + convertView.getWidth() + "  parent width:" + parent.getWidth() + " parent:" + parent);
      vvlayoutParams.width = screenW;
      vvlayoutParams.height = ivlayoutParams.height;
      convertView.setTag(vh);
      // Registering the row here is what lets findViewByFilePath reach it later.
      convertViews.add(convertView);
      // Each row's texture reports to this adapter, so mSurface always follows the last texture
      // that became available.
      vh.vv.setSurfaceTextureListener(this);
    } else {
      vh = (ViewHolder) convertView.getTag();
    }

    VideoCopysModel model = getItem(position);
    // Keyed tag holding the bound item's video path; findViewByFilePath matches on it, and
    // rebinding a recycled row overwrites it.
    convertView.setTag(R.id.tv_song_name, model.getVideoPath());
    // Cover choice: blank or missing cover shows the default drawable, a value starting with http
    // in any letter case is downloaded, anything else is decoded as a local file.
    if (!TextUtils.isEmpty(model.cover)) {
      Log.e(TAG, "getView: model.cover: " + model.cover);
      //有封面
      if (!TextUtils.isEmpty(model.cover.trim())) {
        if (!model.cover.toLowerCase().startsWith("http")) {
          //本地路径的封面
            vh.iv.setTag(model.cover);
            ViewHolder vh1 = vh;
            new Thread(new Runnable() {
            @Override
            public void run() {
              // Decoding happens on a new thread and the result is posted back to the main thread
              // to be set.
              Bitmap bitmap = BitmapFactory.decodeFile(model.cover);
              MainHandlerUtil.post(new Runnable() {
                @Override
                public void run() {
                  // Compares references: the bitmap is applied only if the tag is still the same
                  // cover string object, so a row rebound to another item keeps its newer image.
                  if (vh1.iv.getTag() == model.getCover()) {
                    vh1.iv.setImageBitmap(bitmap);
                  }
                }
              });
            }
          }).start();
        } else {
          //封面是网络上的地址
            AsyncImageManager.downloadAsync(vh.iv, model.cover);
        }
      } else {
        AsyncImageManager.downloadAsync(vh.iv, null, R.drawable.sycn_song_head);
      }
    } else {
        AsyncImageManager.downloadAsync(vh.iv, null, R.drawable.sycn_song_head);
    }
    //停止播放
    if (mCurVideoViewHolder != null) {
        // A rebound row is reset to the stopped layout whenever some row is current, so a recycled
        // view does not keep showing another item's playback state.
        showStopStateUi(vh);
    }
    // Each bind hides the video and timing views and resets both progress bars; seek bar max
    // starts at 100 until the progress loop reads a real duration.
    vh.layoutTimeProgress.setVisibility(View.GONE);
    vh.sbProcess.setProgress(0);
    vh.horizationProgress.setProgress(0);
    vh.vv.setVisibility(View.GONE);
    vh.sbProcess.setMax(100);
    ViewHolder vh1 = vh;
    vh.btStart.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stops the player before switching rows; showStopStateUi on the old holder then runs even
        // when no player exists.
        if (mCurVideoViewHolder != null && mediaPlayer != null) {
            stop(mCurVideoViewHolder);
        }

        showStopStateUi(mCurVideoViewHolder);
          // The tapped row becomes current and remembers its item, because start() reads the video
          // path from entity.
          mCurVideoViewHolder = vh1;
          mCurVideoViewHolder.entity = model;
          mCurVideoViewHolder.horizationProgress.setVisibility(View.GONE);
        showPlayStateUi(vh1);
          start(mCurVideoViewHolder);
        // Detailed time and seek bar stay visible for three seconds, then makeTimeProgressGone
        // swaps them for the thin progress bar.
        vh1.vv.postDelayed(makeTimeProgressGone, 3000);
      }
    });
    // Touches on the video view go to onTouch, which toggles between detailed and thin progress.
    vh.vv.setOnTouchListener(this);
    vh.tvName.setText(model.getSongName());
    vh.btMenu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    vh.tvShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        share(model);
      }
    });
    vh.tvUpload.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        upLoad(model);
      }
    });

    // Status 0 or no status shows the upload button; status 5 shows the circular progress instead;
    // status 1 and other values leave both views as the recycled row had them.
    if (model.status != null && model.status.curStatus() != 0) {
      if (model.status.curStatus() != 1) {
        if (model.status.curStatus() == 5) {
          vh.pv.setVisibility(View.VISIBLE);
          vh.tvUpload.setVisibility(View.GONE);
        }
      }
    } else {
      vh.pv.setVisibility(View.INVISIBLE);
      vh.tvUpload.setVisibility(View.VISIBLE);
    }

    vh.ivVideoScaleBig.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          // Inline playback is stopped before the full-screen player activity is opened.
          stop(mCurVideoViewHolder);
        //播放视频
        playMp4(model);
      }
    });
    return convertView;
  }
  
  /**
   * Opens the separate player activity with the item's path in the param_path extra; a null item
   * or blank path shows an error toast instead.
   */
  private void playMp4(VideoCopysModel model){
    if (model == null || TextUtils.isEmpty(model.getVideoPath()) || TextUtils.isEmpty(model.getVideoPath().trim())){
      ToastUtil.showErrorToast("播放视频失败");
      return ;
    }
    Intent mIntent = new Intent(mContext, SimplePlayerActivity.class);
    mIntent.putExtra("param_path", model.getVideoPath());
    mContext.startActivity(mIntent);
  }

  /**
   * 显示播放状态下的视图.<br/>
   * @param vh
   */
  private void showPlayStateUi(ViewHolder vh) {
    if (vh == null) {
      return;
    }
    //进度
    vh.sbProcess.setProgress(0);
    vh.horizationProgress.setProgress(0);
    //封面图
      vh.iv.setVisibility(View.GONE);
    //播放按钮
      vh.btStart.setVisibility(View.INVISIBLE);

    //进度条和时间
    vh.layoutTimeProgress.setVisibility(View.VISIBLE);
    vh.horizationProgress.setVisibility(View.GONE);
  }

  public void stopCurrentPlay() {
    if (mCurVideoViewHolder != null) {
      stop(mCurVideoViewHolder);
    }
  }

  /**
   * Clears the field before stopping so the progress loop and later taps see no player. The old
   * player is stopped on the calling thread and released on a new thread. mCurVideoViewHolder is
   * left unchanged.
   */
  private void stop(ViewHolder vh) {
    if (vh == null) {
      return;
    }
    final MediaPlayer mMedia = mediaPlayer;
    mediaPlayer = null;
    showStopStateUi(vh);
    if (mMedia != null) {
      mMedia.stop();
      new Thread() {
        public void run() {
          mMedia.release();
        }
      }.start();
    }

  }

  /**
   * Switches the row to its play layout; if a surface exists it also builds a fresh player through
   * initMediaPlayer and prepares it with the path derived from the row's entity.
   */
  public void start(ViewHolder vh) {
    if (vh == null) {
      return;
    }

    Log.i("nero", "start");
    vh.horizationProgress.setVisibility(View.GONE);

    showPlayStateUi(vh);

    // Without an available surface the row only switches to its play layout and the player is
    // prepared once its surface becomes available; playback starts once onPrepared fires after prepare().
    if (mSurface != null) {

      initMediaPlayer();
      try {
        // An IOException from setDataSource or prepare is only printed, leaving the row in its
        // play layout with no playback.
        mediaPlayer.setDataSource(Util.getVideoPathAccordingType(vh.entity));
        mediaPlayer.prepare();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Making the texture visible is what lets its SurfaceTexture become available, which calls
    // back into onSurfaceTextureAvailable.
    vh.vv.setVisibility(View.VISIBLE);
  }

  /**
   * Reverse of showPlayStateUi: shows the cover and play button and hides the video, detailed
   * progress and thin bar.
   */
  private void showStopStateUi(ViewHolder vh) {
    if (vh == null) {
      return;
    }
    vh.layoutTimeProgress.setVisibility(View.GONE);
    //播放按钮
      vh.btStart.setVisibility(View.VISIBLE);

    //封面图
      vh.vv.setVisibility(View.GONE);
      vh.iv.setVisibility(View.VISIBLE);
    vh.horizationProgress.setVisibility(View.GONE);
  }

  /**
   * Items not yet uploaded start a file upload with this adapter as listener and are marked
   * Uploading. Items already uploaded only send a create request with an empty url and flag "1",
   * and the success toast shows right after starting it.
   */
  public void upLoad(VideoCopysModel model){
    //未上传
    if (!model.isUpload){
      WSUploadSightController uploader = new WSUploadSightController((Activity) mContext);
      uploader.setUploadListener(this);
      //开始上传
      uploader.uploadFile(model);
      model.setStatus(new VideoCopysModel.Uploading());
      notifyDataSetChanged();
    } else {
      CreateSightTask.CreateSightRequest createRequest = new CreateSightTask.CreateSightRequest(model, "", "1");
      new CreateSightTask(mContext, createRequest).start();
      ToastUtil.showOkToast("上传成功");
    }
  }

  /**
   * Linear scan of the adapter's list; returns the first item whose video path equals the given
   * path, or null after logging.
   */
  private VideoCopysModel findModeByFilePath(String path) {
    for (VideoCopysModel myModel : list) {
      if (myModel.getVideoPath().equals(path)) {
        return myModel;
      }
    }
    Log.e(TAG, "findModeByFilePath: can not find model --->" + path);
    return null;
  }

  /**
   * Scans every inflated row for a matching path tag; the path must be non-null since equals is
   * called on it. Returns null when no row currently shows that item.
   */
  private View findViewByFilePath(String path) {
    for (View v : convertViews) {
      if (path.equals((String) v.getTag(R.id.tv_song_name))) {
        return v;
      }
    }
    Log.e(TAG, "findViewByFilePath: cant not find view --->" + path);
    return null;
  }


  @Override
  public void onGetToken(TokenModel model, String filepath) {
    Log.e(TAG, "onGetToken: " + filepath);
  }

  @Override
  public void onGetTokenFail(String filePath) {
    Log.e(TAG, "onGetTokenFail: " + filePath);
    // A token failure is handled the same way as an upload failure.
    failUpload(filePath);
  }

  /**
   * Last reported percentage per file path, used to skip repeated progress values.
   */
  public Map<String, Integer> uploadProgressMap = new HashMap<>();
  @Override
  public void onUploading(int progress, String filepath) {

    //防止重复刷新
    if (uploadProgressMap.containsKey(filepath)) {
      // Example: two callbacks for the same path both at 42 update the view once; the second
      // returns here.
      if (progress == uploadProgressMap.get(filepath)) {
        //进度没有更新，不要刷新
        return;
      }
    }
    uploadProgressMap.put(filepath, progress);
    View v = findViewByFilePath(filepath);
    Log.e(TAG, "onUploading: percent--> " + progress + "%");
    if (v != null) {
      ViewHolder vh = (ViewHolder) v.getTag();
      vh.tvUpload.setVisibility(View.GONE);
      vh.pv.setVisibility(View.VISIBLE);
      // Only a row still bound to this path is updated; a scrolled-away item gets no view change
      // but its percentage is still recorded.
      vh.pv.setProgerss(progress);
    }
  }

  @Override
  public void onStartUpload(String filepath) {
    // Marks the model Uploading so a later rebind shows the progress view, then updates the row at
    // once if it is visible.
    VideoCopysModel model = findModeByFilePath(filepath);
    if (model != null) {
      model.setStatus(new VideoCopysModel.Uploading());
    }
    View v = findViewByFilePath(filepath);
    ViewHolder vh = v != null ? (ViewHolder) v.getTag() : null;
    if (vh != null) {
      vh.tvUpload.setVisibility(View.GONE);
      vh.pv.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onUploadRepeat(String filepath) {

  }

  @Override
  public void onUploadFail(String filepath) {
    Log.e(TAG, "onUploadFail: " + filepath);
    failUpload(filepath);
  }

  /**
   * Shared failure path: shows an error toast naming the item, resets its status to Time and
   * refreshes, which shows the upload button again. Nothing happens if the path matches no item.
   */
  private void failUpload(String filepath){
    VideoCopysModel model = findModeByFilePath(filepath);
    if (model != null) {
      ToastUtil.showErrorToast("上传失败：" + model.getSongName());
      model.setStatus(new VideoCopysModel.Time());
      notifyDataSetChanged();
    }
  }

  @Override
  public void onUploadFinish(String key, final String filepath,
                             String url, final String urlKey) {
    Log.e(TAG, "onUploadFinish: ");
    // Drops the progress entry stored under urlKey.
    uploadProgressMap.remove(urlKey);
    final VideoCopysModel modeByFilePath = findModeByFilePath(filepath);
    if (modeByFilePath != null) {
      //已经上传了，更改状态并通知服务器记录数据
      CreateSightTask.CreateSightRequest createRequest = new CreateSightTask.CreateSightRequest(modeByFilePath, url, "0");
      CreateSightTask createSightTask = new CreateSightTask(mContext, createRequest,
          new OnTaskCompleteListener<CreateSightTask.SightInfoBean>() {
            @Override
            public void onTaskComplete(CreateSightTask.SightInfoBean bean) {
              Log.e(TAG, "onTaskComplete: ");
              //更新状态并保存到数据库
              modeByFilePath.setStatus(new VideoCopysModel.Time());
              modeByFilePath.setUpload(true);
              modeByFilePath.setSongId(bean.uid);
              // The item is saved with upload true and the returned id, so later taps on upload or
              // share take the already-uploaded branch.
              AbsDbHelper.saveOrUpdateDBModel(modeByFilePath, false);
              notifyDataSetChanged();
              ToastUtil.showOkToast("上传成功：" + modeByFilePath.getSongName());
            }

            @Override
            public void onTaskFailed(String msg, int errCode) {

              Log.e(TAG, "onTaskFailed: ");
              // A failed create request resets the item like an upload failure, even though the
              // file itself finished uploading.
              failUpload(filepath);
            }

            @Override
            public void onTaskCancel() {
              Log.e(TAG, "onTaskCancel: ");
            }

            @Override
            public void onTaskLoadMoreComplete(CreateSightTask.SightInfoBean t) {

            }
          });
      createSightTask.start();
    }
  }

  /**
   * Removes the item from the backing list and redraws; rows in convertViews stay registered.
   */
  public void delete(VideoCopysModel model) {
    getList().remove(model);
    notifyDataSetChanged();
  }

  /**
   * Progress loop run on its own thread: every second, until the Activity is finishing, it posts a
   * UI update for the current row.
   */
  private Runnable mCurrentRunnable = new Runnable() {

    @Override
    public void run() {
      while (!((Activity) mContext).isFinishing()) {
        try {
          Thread.sleep(1000);

          if (mCurVideoViewHolder != null) {
            MainHandlerUtil.post(new Runnable() {
              @Override
              public void run() {
                // Synchronized on the adapter; the current row is checked again on the main thread
                // because it may have been cleared since the post.
                synchronized (LocalRecordAdapter2.this) {
                  if (mCurVideoViewHolder == null || mCurVideoViewHolder.vv == null) {
                    return;
                  }

                  int cur = 0;
                  int total = 0;
                  // When no player exists or it is not playing, both values stay 0 and the time
                  // text shows zero for both.
                  if (mediaPlayer != null && mediaPlayer.isPlaying()){
                    cur = mediaPlayer.getCurrentPosition();
                    total = mediaPlayer.getDuration();
                  }
                  mCurVideoViewHolder.sbProcess.setProgress(cur);
                  mCurVideoViewHolder.tvTime.setText(
                      StringUtil.MsToSecond(cur) + "/" + StringUtil.MsToSecond(total));
                  mCurVideoViewHolder.horizationProgress.setProgress(cur);

                  // Maximums are changed only for a known duration, so seek bar and thin bar keep
                  // their previous max while paused or preparing.
                  if (total > 0) {
                    mCurVideoViewHolder.horizationProgress.setMax(total);
                    mCurVideoViewHolder.sbProcess.setMax(total);
                  }
                }
              }
            });
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  };
  /**
   * Cached child views of one row, built once per inflated view and stored as its untagged tag.
   */
  private static class ViewHolder {
    public final RelativeLayout rootView;
    public final ImageView iv;
    public final RelativeLayout rlMenu;
    public final View btMenu;
    public final CircleProgressView pv;
    public final TextView tvName;
    public final TextureView vv;
    public final View btStart;
    private final LinearLayout layoutTimeProgress;
    private final TextView tvTime;
    private final MySeekBar sbProcess;
    private final ImageView ivVideoScaleBig;
    private final ProgressBar horizationProgress;
    private final View tvShare;
    private final View tvUpload;
    /**
     * Item most recently played in this row, set by the play button before start() reads it.
     */
    private VideoCopysModel entity;

    private ViewHolder(RelativeLayout rootView, ImageView iv, RelativeLayout rlMenu, View btMenu, CircleProgressView pv,
        TextView tvName, TextureView vv, View btStart, LinearLayout layoutTimeProgress, TextView tvTime,
        MySeekBar sbProcess, ImageView ivVideoScaleBig, ProgressBar horizationProgress, View tvShare, View tvUpload) {
      this.rootView = rootView;
      this.iv = iv;
      this.rlMenu = rlMenu;
      this.btMenu = btMenu;
      this.pv = pv;
      this.tvName = tvName;
      this.vv = vv;
      this.btStart = btStart;
      this.layoutTimeProgress = layoutTimeProgress;
      this.tvTime = tvTime;
      this.sbProcess = sbProcess;
      this.ivVideoScaleBig = ivVideoScaleBig;
      this.horizationProgress = horizationProgress;
      this.tvShare = tvShare;
      this.tvUpload = tvUpload;
    }

    /**
     * Looks up each child by id; the layout must contain all these ids with the matching view
     * types or the casts fail.
     */
    public static ViewHolder create(RelativeLayout rootView) {
      ImageView iv = (ImageView) rootView.findViewById(R.id.iv);
      RelativeLayout rlMenu = (RelativeLayout) rootView.findViewById(R.id.rl_menu);
      View btMenu = rootView.findViewById(R.id.bt_menu);
      CircleProgressView pv = (CircleProgressView) rootView.findViewById(R.id.pv);
      TextView tvName = (TextView) rootView.findViewById(R.id.tv_name);
      TextureView vv = (TextureView) rootView.findViewById(R.id.texture_view);
      View btStart = rootView.findViewById(R.id.iv_start);
      LinearLayout layoutTimeProgress = (LinearLayout) rootView.findViewById(R.id.layout_time_progress);
      TextView tvTime = (TextView) rootView.findViewById(R.id.tv_time);
      MySeekBar sbProcess = (MySeekBar) rootView.findViewById(R.id.sb_process);
      ImageView ivVideoScaleBig = (ImageView) rootView.findViewById(R.id.iv_video_scale_big);
      ProgressBar horizationProgress = (ProgressBar) rootView.findViewById(R.id.horization_progress);
      View tvShare = rootView.findViewById(R.id.tv_share);
      View tvUpload = rootView.findViewById(R.id.tv_upload);
      return new ViewHolder(rootView, iv, rlMenu, btMenu, pv, tvName, vv, btStart, layoutTimeProgress, tvTime,
          sbProcess, ivVideoScaleBig, horizationProgress, tvShare, tvUpload);
    }
  }

  /**
   * Replaces the detailed time bar with the thin progress bar on the current row; posted three
   * seconds after play or a touch that shows detailed progress.
   */
  public Runnable makeTimeProgressGone = new Runnable() {
    @Override
    public void run() {
      if (mCurVideoViewHolder != null){
        mCurVideoViewHolder.layoutTimeProgress.setVisibility(View.GONE);
        mCurVideoViewHolder.horizationProgress.setVisibility(View.VISIBLE);
      }
    }
  };

  //主要是点击此播放到彼播放过程中的旧播放停止
  private ViewHolder mCurVideoViewHolder = null;

  /**
   * Positive answer on the share dialog uploads the stored item; the negative button does nothing
   * here.
   */
  DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE && mShareModel != null) {
        upLoad(mShareModel);
      }
    }
  };
  private Context mContext;
  /**
   * Also reached after a playback error, since the error listener returns false. Resets the row
   * and clears the current holder, which stops the progress updates.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    showStopStateUi(mCurVideoViewHolder);
    mCurVideoViewHolder = null;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Only a finger lift on the current row's own video view toggles the progress display; touches
    // on other rows do nothing.
    if (event.getAction() == MotionEvent.ACTION_UP && mCurVideoViewHolder != null) {
      TextureView vv = mCurVideoViewHolder.vv;
      if (vv != null) {
        if (vv == v) {
          //点击时候,如果是显示详细进度，就显示横向进度，如果显示横向进度，就显示详细进度
          if (mCurVideoViewHolder.layoutTimeProgress.getVisibility() == View.VISIBLE) {
            mCurVideoViewHolder.layoutTimeProgress.setVisibility(View.GONE);
            mCurVideoViewHolder.horizationProgress.setVisibility(View.VISIBLE);
          } else {
            mCurVideoViewHolder.horizationProgress.setVisibility(View.GONE);
            mCurVideoViewHolder.layoutTimeProgress.setVisibility(View.VISIBLE);
            //并且3秒后隐藏详细进度，显示横向进度条
            vv.removeCallbacks(makeTimeProgressGone);
            vv.postDelayed(makeTimeProgressGone, 3000);
          }
        }
      }
    }
    // Returning true consumes every touch on the video views, not only the lift that toggles.
    return true;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    // A new Surface is built each time any row's texture appears, replacing the shared one.
    mSurface = new Surface(surface);
    // If the texture belongs to the current row, playback is started on it; for any other row a
    // new unprepared player bound to this surface replaces the existing one.
    if (mCurVideoViewHolder != null && mCurVideoViewHolder.vv.getSurfaceTexture() == surface) {
      start(mCurVideoViewHolder);
    } else {
      initMediaPlayer();
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // Any row's texture going away clears the shared surface and stops the current row; returning
    // true lets the TextureView release the SurfaceTexture.
    mSurface = null;
    stop(mCurVideoViewHolder);
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {

  }
  /**
   * Single player shared by all rows; null whenever stop() has run.
   */
  private MediaPlayer mediaPlayer;
  /**
   * Releases any previous player, then creates one bound to the current surface. Prepared players
   * start themselves, completion goes to onCompletion, and errors return false so completion is
   * also called.
   */
  public void initMediaPlayer() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    mediaPlayer = new MediaPlayer();
    try {
      mediaPlayer.setSurface(mSurface);
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          //准备完毕的就去播放
          mp.start();
        }
      });
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          //播放视频错误
          return false;
        }
      });
      //给mediaPlayer设置媒体流类型
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uploaded items open the share popup directly; others show a confirm dialog whose positive
   * button uploads mShareModel and does not share afterwards.
   */
  private void share(VideoCopysModel vcm) {
    this.mShareModel = vcm;
    if (vcm.isUpload) {
      shareInternal(vcm);
    } else {
      String msg = "该作品未上传，是否上传后再分享？";
      String title = "提示";
      Util.createAlertDialog(mContext, msg, true, title, onClickListener, "上传",
          "取消", false, true).show();
    }
  }


  /**
   * Creates the popup once and reuses it. Uses the server cover as the share image, or a default
   * drawable when it is empty; the link is the base url plus the item's song id and tableType=2.
   */
  private void shareInternal(VideoCopysModel vcm) {
    if (sharePopupWindow == null) {
      sharePopupWindow = new SharePopupWindow((Activity) mContext, SharePopupWindow.ShareType.photoAlbum);
    }

    //分享的图片
    UMImage img = null;
    if (!TextUtils.isEmpty(vcm.serverCover)) {
      img = new UMImage(mContext, vcm.serverCover);
    } else {
      img = new UMImage(mContext, R.drawable.icon_share_default);
    }

    //分享的歌曲
    String title = vcm.getSongName() + "-" + vcm.nickName;

    sharePopupWindow.showShareView(Constants.shareCompositionUrl + vcm.getSongId() + "&tableType=2",
        title + " - 虫虫娱乐，最好的家庭娱乐APP", img, title, "虫虫娱乐，最好的家庭娱乐APP");
  }
}

/*
 * Plays one box album video full screen. onCreate empties the buffer directory, shows a loading
 * dialog and sizes the VideoView to the screen. With prebuffering on, it also starts a local HTTP
 * proxy on port 9110, asks it to prebuffer 3 MB, and has a delayed handler message set the video
 * path. onPrepared closes the dialog and starts playback, and errors close it with a toast.
 * download() feeds a queue that a download worker reads, and onStop tears down playback, that
 * worker, the proxy and any pending handler messages.
 */
package com.calsavex.funmily.activity.util;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.calsavex.funmily.Fragment.BoxAlbumPhotosFragment;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.util.proxy.C;
import com.calsavex.funmily.activity.util.proxy.HttpGetProxy;
import com.calsavex.funmily.activity.util.proxy.Utils;
import com.calsavex.funmily.dialog.BoxAlbumDialog;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class BoxAlbumPlayerActivity extends BaseActivity {
	public static final String TAG = BoxAlbumPlayerActivity.class.getSimpleName();
	public static final String PARAM_MODEL = "PARAM_MODEL";

	private BoxAlbumPhotosFragment.VideoDownloadUtil mDownloadUtil;
	/**
	 * Bounded to 10 entries and shared with mDownloadUtil, which reads what download() adds.
	 */
	private BlockingQueue<BoxAlbumPhotoModel> mQueue;

	private FrameLayout fl;
	private ImageView btnTitleLeft;
	private TextView tvTitle;
	private ImageView tvSelect;
	private VideoView mVideoView;
	private BoxAlbumPhotoModel mModel;

	private ProgressDialog mProgressDialog = null;

	private boolean enablePrebuffer = true;    //是否开启预缓冲功能  true 开启
	/**
	 * Milliseconds between scheduling playback and setting the path when prebuffering is on.
	 */
	private long waittime = 8000;        //预缓冲开启情况下的视频等待加载的时长
	private long startTimeMills;    //视频开始加载的时间
	private HttpGetProxy proxy;    //预缓冲服务
	private String realPath = null;    //视频的真实地址

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_box_album_player);
		//确保多次进入此页面的时候 始终清除缓冲文件
		new File(C.getBufferDir()).mkdirs();
		Utils.clearCacheFile(C.getBufferDir());
		mQueue = new ArrayBlockingQueue<BoxAlbumPhotoModel>(10);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("视频加载中");
		mProgressDialog.show();
		findViews();
		// The worker gets the same queue instance that download() fills, so both sides must keep
		// using mQueue.
		mDownloadUtil = new BoxAlbumPhotosFragment.VideoDownloadUtil(mQueue);
		ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
		lp.width = DipUtil.getScreenWidth();
		lp.height = DipUtil.getScreenHeight();
		mVideoView.setLayoutParams(lp);
		//设置视频控制器
		mMediaController = new MediaController(this);
		mVideoView.setMediaController(mMediaController);
		//准备完成回调
		mVideoView.setOnPreparedListener(mOnPreparedListener);
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				ToastUtil.showErrorToast("视频加载失败");
				// Returning true marks the error as handled, so VideoView shows no default error
				// dialog and does not go on to call the completion listener.
				return true;
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mMediaController.show();
			}
		});
		// The play path comes from shortFilePath through Util.appendBoxAddress; an empty path
		// finishes the screen at once.
		mModel = getIntent().getParcelableExtra(PARAM_MODEL);
		String shortfilepath = mModel.getShortFilePath();
		if (!TextUtils.isEmpty(shortfilepath)) {
			realPath = Util.appendBoxAddress(shortfilepath);
			Log.e(TAG, "onCreate: play path--->" + realPath);
			// This URI is set right away, and the delayed delayToStartPlay message later replaces
			// it with realPath.
			mVideoView.setVideoURI(Uri.parse(realPath));
			if (enablePrebuffer) {
				proxy = new HttpGetProxy(9110);
				proxy.asynStartProxy();
				// Entry 0 is used only for prebuffering; entry 1 replaces realPath and is what
				// delayToStartPlay later plays.
				String url[] = proxy.getLocalURL(realPath);
				String proxyPath = url[0];    //代理地址
				realPath = url[1];    //原始地址
				try {
					// Asks for 1024 * 1024 * 3 = 3,145,728 bytes; a failure is only logged and
					// playback is still scheduled.
					String prebufferfile = proxy.prebuffer(proxyPath, 1024 * 1024 * 3);
					Log.e(TAG, "预加载文件：" + prebufferfile);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.toString());
					Log.e(TAG, Utils.getExceptionMessage(e));
				}
				// Playback starts 8000 ms later to give the proxy time to buffer; without
				// prebuffering the delay is 0.
				delayToStartPlay.sendEmptyMessageDelayed(0, waittime);
			} else {
				delayToStartPlay.sendEmptyMessageDelayed(0, 0);
			}
			// One second in, the controller is pinned on screen by showController.
			showController.sendEmptyMessageDelayed(0, 1000);
		} else {
			finish();
		}
	}

	private MediaController mMediaController;
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mProgressDialog.dismiss();
			mVideoView.start();
			// Time from setVideoPath to prepared, e.g. started at 10,000 ms and prepared at 12,500
			// ms logs 2,500.
			long lefttime = System.currentTimeMillis() - startTimeMills;
			Log.e(TAG, "预加载开关:" + enablePrebuffer + ",等待缓冲时间:" + waittime + ",首次缓冲时间:" + lefttime);
		}
	};

	/**
	 * Posts use message what 0, which onStop removes so the path is never set after the screen
	 * stops.
	 */
	private Handler delayToStartPlay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mVideoView != null) {
				startTimeMills = System.currentTimeMillis();
				mVideoView.setVideoPath(realPath);
			}
		}
	};

	private Handler showController = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A timeout of 0 keeps the controller visible until hide() is called.
			mMediaController.show(0);
		}
	};

	private void findViews() {
		fl = (FrameLayout) findViewById(R.id.fl);
		btnTitleLeft = (ImageView) findViewById(R.id.btn_title_left);
		btnTitleLeft.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvSelect = (ImageView) findViewById(R.id.tv_select);
		tvSelect.setOnClickListener(this);
		mVideoView = (VideoView) findViewById(R.id.vv);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_title_left:
				finish();
				break;
			case R.id.tv_select:
				new BoxAlbumDialog(this, 0, mModel, "TYPE_VIDEO").show();
				break;
		}
	}

	public void download(BoxAlbumPhotoModel model) {
		// ArrayBlockingQueue.add throws IllegalStateException when 10 models are already waiting.
		mQueue.add(model);
	}

	@Override
	protected void onStop() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		mVideoView.stopPlayback();
		// Stops the worker that reads mQueue; the proxy is only stopped if prebuffering created
		// it.
		mDownloadUtil.setRunning(false);
		if (proxy != null) proxy.stopLocalServer();
		if (delayToStartPlay != null)
			delayToStartPlay.removeMessages(0);
		if (showController != null)
			showController.removeMessages(0);
		super.onStop();
	}
}

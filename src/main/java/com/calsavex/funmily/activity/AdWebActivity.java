/*
 * Web page screen opened with a URL, title and optional splash page model. It loads the page,
 * follows its events through a chrome client and a web view client, and lets the page upload a
 * photo. An upload request stores the page's callback and opens a camera/album menu. The picked
 * file then travels through onActivityResult, PhotoManager and onGetPhoto back to that stored
 * callback. Full-screen video swaps the web view for the page's custom view until hideCustomView
 * puts it back. Leaving the screen sends the user on to login, profile setup or the main screen.
 */
package com.calsavex.funmily.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.login.LoginActivity;
import com.calsavex.funmily.activity.login.UserInfoSettingActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.SplashPageModel;
import com.calsavex.funmily.model.User;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.InputMethodUtil;
import com.obtazo.library.util.ToastUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AdWebActivity extends BaseActivity implements View.OnLongClickListener, DownloadListener,
		PhotoManager.OnGetPhotoListener, Runnable {
	/**
	 * Name removed as a JavaScript interface in finish.
	 */
	protected static final String JS_NAME = "huuhooActivityLocal";
	protected WebView webView;
	protected View videoView;// h5的全屏视频层
	/**
	 * Pending file callback from the old single-Uri chooser path; mUploadMsg2 holds the array form
	 * from onShowFileChooser. Whichever is set is answered once and then cleared.
	 */
	private ValueCallback<Uri> mUploadMsg;
	private ValueCallback<Uri[]> mUploadMsg2;
	protected WebChromeClient.CustomViewCallback myCallback;// 全屏
	protected ProgressBar progressBar;
	private TextView txtTitle;
	protected ImageView btn_title_right;
	private ImageView btn_title_left;
	private PhotoManager photoManager;
	/**
	 * Page URLs, newest first, each inserted when a title arrives; map_title maps each URL to its
	 * title.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private HashMap<String, String> map_title = new HashMap<String, String>();
	SharePopupWindow sharePopupWindow;
	SplashPageModel splashPageModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_web);
		init();
		// The launch intent goes through onNewIntent after init, so the views already exist and
		// splashPageModel is read before the share button check. share == 1 shows the button, any
		// other value hides it, and a missing model leaves it INVISIBLE as set in init.
		onNewIntent(getIntent());
		if(splashPageModel!=null){
			if(splashPageModel.share==1){
				btn_title_right.setVisibility(View.VISIBLE);
			}else{
				btn_title_right.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected boolean needHideBtnTitleRight() {
		return true;
	}

	protected void init() {
		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(android.R.id.progress);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		btn_title_left = (ImageView) findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.btn_close);
		// Both title buttons are forced to 48dp square.
		btn_title_left.getLayoutParams().width = (int)DipUtil.getIntDip(48);
		btn_title_left.getLayoutParams().height =  (int)DipUtil.getIntDip(48);
		btn_title_right = (ImageView) findViewById(R.id.btn_title_right);
		btn_title_right.setImageResource(R.drawable.btn_share);
		btn_title_right.getLayoutParams().width = (int)DipUtil.getIntDip(48);
		btn_title_right.getLayoutParams().height = (int)DipUtil.getIntDip(48);
		btn_title_right.setVisibility(View.INVISIBLE);
		btn_title_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share popup is created on the first tap and reused; its text and link come
				// from splashPageModel.
				if(sharePopupWindow==null){
					sharePopupWindow = new SharePopupWindow(getActivity(), SharePopupWindow.ShareType.photoAlbum);
				}
				
				
				String title = splashPageModel.title;
				String content = splashPageModel.content;
				sharePopupWindow.showShareView(splashPageModel.shareUrl, content, new UMImage(getActivity(), R.drawable.icon_share_default), title,content);
			}
		});
		initWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);

		settings.setJavaScriptEnabled(true);

		settings.setEnableSmoothTransition(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setUseWideViewPort(true);
		webView.setOnLongClickListener(this);
		// Together with onLongClick returning true, this suppresses the WebView's default
		// long-press behaviour.
		webView.setLongClickable(false);
		webView.setDownloadListener(this);
		settings.setLoadWithOverviewMode(true);
		// Initial scale 25 with overview mode and wide viewport makes the page open zoomed out to
		// fit its width.
		webView.setInitialScale(25);
		webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Title updates are debounced: each new title cancels the pending run and
				// schedules it again 1000 ms later. For example, titles at 0 ms and 400 ms show
				// only the second, at 1400 ms.
				if (title != null && txtTitle != null) {
					webView.removeCallbacks(AdWebActivity.this);
					webView.postDelayed(AdWebActivity.this, 1000);
					AdWebActivity.this.title = title;
					list.add(0, view.getUrl());
					map_title.put(view.getUrl(), title);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (isFinishing() == true) {
					return;
				}
				if (progressBar == null) {
					return;
				}
				progressBar.setProgress(newProgress);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// If a custom view is already active, a second show request only dismisses the old
				// one and does not show the new view.
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
					return;
				}
				RelativeLayout.LayoutParams paramsView = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				// The video fills the area below the title bar and the web view is hidden;
				// orientation follows the sensor until the video is hidden, then returns to
				// portrait.
				paramsView.addRule(RelativeLayout.BELOW, R.id.titleLay);
				view.setLayoutParams(paramsView);

				ViewGroup parent = (ViewGroup) webView.getParent();
				webView.setVisibility(View.GONE);
				parent.addView(view);
				videoView = view;
				myCallback = callback;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

			@Override
			public void onHideCustomView() {
				hideCustomView();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// A JavaScript alert becomes a toast and is confirmed at once, so the page script
				// continues without a dialog.
				ToastUtil.showOkToast(message);
				result.confirm();
				return true;
			}

			// These openFileChooser overloads are not public WebChromeClient API, so they carry no
			// @Override; older WebView versions call them by signature. All three store the
			// single-Uri callback and open the photo menu.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				LogUtil.i("nero", "openFileChooser1:" + acceptType);
				mUploadMsg = uploadMsg;
				showMenu();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				LogUtil.i("nero", "openFileChooser2");
				mUploadMsg = uploadMsg;
				showMenu();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				LogUtil.i("nero", "openFileChooser3:" + acceptType);
				mUploadMsg = uploadMsg;
				showMenu();
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				LogUtil.i("nero", "onShowFileChooser");
				mUploadMsg2 = filePathCallback;
				showMenu();
				// Returns true because a chooser is shown and the callback is kept for
				// onGetPhoto.
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only URLs starting with http (so also https) are loaded in this WebView; any
				// other scheme is dropped, since both branches return true.
				if (url.toLowerCase().startsWith("http")) {
					view.loadUrl(url);
				} else {
					return true;
				}

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (isFinishing() == true) {
					return;
				}
				if (progressBar == null) {
					return;
				}
				progressBar.setVisibility(View.VISIBLE);
				// Subclass hooks run after the progress bar update; the finish hook runs even
				// while the activity is finishing.
				AdWebActivity.this.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (isFinishing() == false && progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				AdWebActivity.this.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				LogUtil.i("nero", errorCode + ":" + description);
				// Only failures of http(s) URLs toast and close the screen; the error code is
				// shown only when Constants.appVersion > 0. Closing goes through onBackPressed, so
				// the same onward navigation applies.
				if (!TextUtils.isEmpty(failingUrl) && failingUrl.toLowerCase().startsWith("http")) {
					if(Constants.appVersion>0){
						ToastUtil.showErrorToast("网页加载失败，请稍候尝试:"+errorCode);
					}else {
						ToastUtil.showErrorToast("网页加载失败，请稍候尝试");
					}
					setHasFinishAnimation(true);
					onBackPressed();
				}
			}

		});

	}

	private void showMenu() {
		LogUtil.i("nero", "showMenu");
		showMenuDialog(webView);
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog menu, View view) {
		LogUtil.i("nero", "onCreateContextMenu");
		// Item ids 0 (camera) and 1 (album) are the ones matched in onMemuDialogItemSelected.
		menu.add(0, 0, "拍照");
		menu.add(0, 1, "相册");
	}

	@Override
	public void onMemuDialogItemSelected(View view, CharSequence item, int groupId, int itemId, int pos) {
		if (photoManager == null) {
			// PhotoManager is created on the first menu selection, with this activity as its photo
			// listener.
			photoManager = new PhotoManager(this);
			photoManager.setOnGetPhotoListener(this);
		}
		
		switch (itemId) {
		case 0:
			photoManager.cameraGet();
			break;
		case 1:
			photoManager.albumGet();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMemuDialogCancel(View view) {
		// Answers the pending page callback with null so the file input gets an empty result
		// instead of waiting forever.
		if (mUploadMsg != null) {
			mUploadMsg.onReceiveValue(null);
			mUploadMsg = null;
		} else if (mUploadMsg2 != null) {
			mUploadMsg2.onReceiveValue(null);
			mUploadMsg2 = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.i("nero", "onActivityResult");
		// Every result is passed to the share library first, whatever its request code.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// request codes of PhotoManager: take picture, album, cut
			switch (requestCode) {
			case 60006:
				photoManager.take_picture_finish(data);
				break;
			case 60007:
				photoManager.album_picture_finish(data);
				break;
			case 60008:
				photoManager.cut_picture_finish(data);
				break;
			}
		} else {
			// Any non-OK result, such as a cancelled camera or album, answers the pending upload
			// with null.
			onMemuDialogCancel(webView);
		}
	}

	@Override
	public void onGetPhoto(File f, int type, int facing) {
		LogUtil.i("nero", "onGetPhoto");
		if (mUploadMsg != null) {
			// The page receives a file URI for the picked photo.
			Uri result = Uri.fromFile(f);
			mUploadMsg.onReceiveValue(result);
			mUploadMsg = null;
		} else if (mUploadMsg2 != null) {
			Uri result = Uri.fromFile(f);
			mUploadMsg2.onReceiveValue(new Uri[] { result });
			mUploadMsg2 = null;
		}
	}

	/**
	 * Returns true only when a video view was shown and has now been removed; onBackPressed relies
	 * on this.
	 */
	protected synchronized boolean hideCustomView() {
		if (videoView != null) {
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
			}
			ViewGroup parent = (ViewGroup) webView.getParent();

			parent.removeView(videoView);
			webView.setVisibility(View.VISIBLE);
			videoView = null;
			return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each extra is applied only if present, so a new intent without "url" keeps the current
		// page.
		if (intent.hasExtra("title")) {
			txtTitle.setText(intent.getStringExtra("title"));
		}
		if (intent.hasExtra("url")) {
			webView.loadUrl(intent.getStringExtra("url"));
		}
		if(intent.hasExtra("splashPage")){
			splashPageModel = (SplashPageModel)intent.getSerializableExtra("splashPage");
		}
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		// Downloads are handed to an external viewer; if the download is the URL this screen was
		// opened with, the screen closes.
		setHasFinishAnimation(true);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		if (url.equals(getIntent().getStringExtra("url"))) {
			finish();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first leaves full-screen video and stays on the page; otherwise it continues to the
		// next screen and finishes.
		if (hideCustomView()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		} else {
			super.onBackPressed();
		}
		// After super.onBackPressed, the next screen depends on the user: none opens
		// LoginActivity, an empty nickName opens UserInfoSettingActivity with openLogin, and
		// otherwise MainActivity. Every branch finishes this screen.
		User user = Constants.getUser();
		if(user!=null){
			if(TextUtils.isEmpty(user.nickName)){
				Intent intent=new Intent(this,UserInfoSettingActivity.class);
				intent.putExtra("openLogin",true);
				startActivity(intent);
			}else {
				startActivity(new Intent(this, MainActivity.class));
			}
			finish();
		}else {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
		// pauseTimers affects all WebViews in the process; onResume restarts them.
		webView.pauseTimers();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
		webView.resumeTimers();
		InputMethodUtil.hideInputMethod();

	}

	@Override
	public void finish() {
		webView.removeJavascriptInterface(JS_NAME);
		if (photoManager != null) {
			// The photo listener is detached so PhotoManager cannot call back into a finishing
			// screen.
			photoManager.setOnGetPhotoListener(null);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// The view is captured locally, hidden at once and destroyed 1000 ms later; any exception
		// from destroy is only printed.
		final WebView webView = this.webView;
		webView.setVisibility(View.GONE);
		webView.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					webView.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1000);
		super.onDestroy();
	}

	/**
	 * Empty hooks for subclasses, called from the web view client on page start and finish.
	 */
	protected void onPageStarted(WebView view, String url, Bitmap favicon) {

	}

	protected void onPageFinished(WebView view, String url) {

	}

	/**
	 * Latest page title, written by onReceivedTitle and shown by run.
	 */
	private String title;

	@Override
	public void run() {
		// The delayed run may arrive after the screen starts finishing, so it returns without
		// touching the title.
		if (isFinishing() == true) {
			return;
		}
		if (txtTitle == null) {
			return;
		}
		txtTitle.setText(title);
	}
}

/*
 * Hosts a WebView screen that loads the "url" extra, shows the page title in a header, and handles
 * uploads, full-screen video, downloads and back navigation. The chrome client feeds the title,
 * progress, custom views and file choosers. The view client blocks non-http links, toggles the
 * progress bar and forwards page start and finish to overridable hooks. A file chooser opens a
 * camera-or-album menu, and the picked photo or a cancel answers the pending upload callback. A
 * url stack and a url-to-title map, filled as titles arrive and popped by goBack, keep the header
 * in step with history.
 */
package com.calsavex.funmily.abs;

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
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.InputMethodUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AbsWebActivity extends BaseActivity implements View.OnLongClickListener, DownloadListener, PhotoManager.OnGetPhotoListener, Runnable {
    /**
     * Maps each page url to the title last reported for it; goBack reads it to restore the header.
     */
    private HashMap<String, String> map_title = new HashMap<String, String>();
    /**
     * Urls in order of title arrival, newest at index 0; goBack drops index 0 and shows the title
     * of the new head.
     */
    private ArrayList<String> list = new ArrayList<String>();
    protected static final String JS_NAME = "huuhooActivityLocal";
    protected ProgressBar progressBar;
    protected WebView webView;
    private TextView txtTitle;
    protected TextView btn_title_right;
    /**
     * Pending single-Uri upload callback, cleared once answered with a photo Uri or null.
     */
    private ValueCallback<Uri> mUploadMsg;
    /**
     * Pending Uri-array callback from onShowFileChooser; both answer paths check mUploadMsg first,
     * so this one is answered only when mUploadMsg is null.
     */
    private ValueCallback<Uri[]> mUploadMsg2;
    private PhotoManager photoManager;
    protected View videoView;
    protected WebChromeClient.CustomViewCallback myCallback;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because BaseActivity.onCreate reads this flag to decide
        // whether to create the float window.
        setshowFloatWindow(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        init();
        // Reuses the extra handling in onNewIntent, so the launching intent's title and url are
        // applied on first start.
        onNewIntent(getIntent());
    }


    /**
     * Subclasses that override this must still set webView and txtTitle, which onNewIntent and
     * later methods use without null checks.
     */
    protected void init() {
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btn_title_right = (TextView) findViewById(R.id.btn_title_right);
        // Stays hidden until a subclass shows it; goBack hides it again when history is back to
        // one page.
        btn_title_right.setVisibility(View.INVISIBLE);
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webView.setOnLongClickListener(this);
        // Together with onLongClick returning true, this keeps the page's default long-press
        // actions from appearing.
        webView.setLongClickable(false);
        webView.setDownloadListener(this);
        webSettings.setLoadWithOverviewMode(true);
        // Starts at 25 percent zoom, and overview mode with a wide viewport fits the page to the
        // screen width.
        webView.setInitialScale(25);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (title != null && txtTitle != null) {
                    // Debounces titles: each new title cancels the pending run() and reschedules
                    // it, so the header updates only after titles stop arriving for one second.
                    webView.removeCallbacks(AbsWebActivity.this);
                    webView.postDelayed(AbsWebActivity.this, 1000);
                    AbsWebActivity.this.title = title;
                    // Example: loading A then B leaves list as [B, A] with both titles mapped;
                    // going back pops B and shows A's title.
                    list.add(0, view.getUrl());
                    map_title.put(view.getUrl(), title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (isFinishing() || progressBar == null)
                    return;
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // While an earlier callback is still held, the new view is not shown; the old
                // callback is told its view was hidden and is cleared.
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                    return;
                }
                // Puts the full-screen view below titleLay in the WebView's parent, laid out by
                // RelativeLayout rules.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.BELOW, R.id.titleLay);
                view.setLayoutParams(params);
                ViewGroup parent = (ViewGroup) webView.getParent();
                webView.setVisibility(View.GONE);
                parent.addView(view);
                videoView = view;
                myCallback = callback;
                // Lets the sensor rotate the screen during full-screen video; hiding the view
                // restores portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                // Shows the alert text as a toast and confirms at once, so the script waiting on
                // alert() continues without a dialog.
                ToastUtil.showOkToast(message);
                result.confirm();
                return true;
            }


            // This overload and the two below are not overrides of the public client API; each
            // stores a single-Uri callback and opens the same photo menu.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                LogUtil.i("nero", "openFileChooser3:" + acceptType);
                mUploadMsg = uploadMsg;
                showMenu();
            }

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

            // Returns true because a chooser is shown and the callback is kept for the result.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                LogUtil.i("nero", "onShowFileChooser");
                mUploadMsg2 = filePathCallback;
                showMenu();
                return true;
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Non-http schemes are swallowed, because returning true without loading means the
                // link does nothing; http and https load in this same WebView.
                if (!url.toLowerCase().startsWith("http")) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (isFinishing() || progressBar == null)
                    return;
                progressBar.setVisibility(View.VISIBLE);
                AbsWebActivity.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isFinishing() && progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // Unlike the start hook, this hook runs even while the activity is finishing.
                AbsWebActivity.this.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.i("nero", errorCode + ":" + description);
                // Only failures of http(s) urls leave the screen; errors for other schemes are
                // just logged.
                if (!TextUtils.isEmpty(failingUrl) && failingUrl.toLowerCase().startsWith("http")) {
                    if (Constants.v > 0)
                        ToastUtil.showErrorToast("网页加载失败，请稍候尝试:" + errorCode);
                    else
                        ToastUtil.showErrorToast("网页加载失败，请稍候尝试");
                    setHasFinishAnimation(true);
                    // Follows onBackPressed: it hides a full-screen view, steps back in history,
                    // or closes the activity.
                    onBackPressed();
                }
            }
        });
    }

    protected void onPageFinished(WebView view, String url) {
    }

    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
    }


    private void showMenu() {
        LogUtil.i("nero", "showMenu");
        showMenuDialog(webView);
    }

    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View view) {
        LogUtil.i("nero", "onCreateContextMenu");
        // Item id 0 leads to cameraGet and id 1 to albumGet in onMemuDialogItemSelected.
        dialog.add(0, 0, "拍照");
        dialog.add(0, 1, "相册");
    }

    @Override
    public void onMemuDialogItemSelected(View view, CharSequence text, int tag, int itemId, int position) {
        // Created on the first choice and then reused; this activity receives the picked photo
        // through onGetPhoto.
        if (photoManager == null) {
            photoManager = new PhotoManager(this);
            photoManager.setOnGetPhotoListener(this);
        }
        switch (itemId) {
            default:
                break;
            case 0:
                photoManager.cameraGet();
                break;
            case 1:
                photoManager.albumGet();
                break;
        }
    }

    @Override
    public void onMemuDialogCancel(View view) {
        // Answers the pending upload with null, so the WebView's chooser request ends even when no
        // photo is picked.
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
        // Any non-OK result, for any request code, counts as a cancel and answers the pending
        // upload with null.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                default:
                    break;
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
            onMemuDialogCancel(webView);
        }
    }

    @Override
    public void onGetPhoto(File photo, int width, int height) {
        LogUtil.i("nero", "onGetPhoto");
        if (mUploadMsg != null) {
            // The photo is handed over as a file Uri, and only one pending callback is answered
            // and then cleared.
            Uri result = Uri.fromFile(photo);
            mUploadMsg.onReceiveValue(result);
            mUploadMsg = null;
        } else if (mUploadMsg2 != null) {
            Uri result = Uri.fromFile(photo);
            mUploadMsg2.onReceiveValue(new Uri[]{result});
            mUploadMsg2 = null;
        }
    }

    /**
     * Returns true only if a full-screen view was showing, which lets onBackPressed consume the
     * back key.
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
        // Both extras are optional: without a title the header is kept, and without a url nothing
        // is loaded.
        if (intent.hasExtra("title"))
            txtTitle.setText(intent.getStringExtra("title"));
        if (intent.hasExtra("url")) {
            webView.loadUrl(intent.getStringExtra("url"));
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        setHasFinishAnimation(true);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
        // If the download is the url this screen was opened with, there is no page left to show,
        // so the activity closes; getIntent is the launching intent, not one delivered later.
        if (url.equals(getIntent().getStringExtra("url")))
            finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes full-screen video and restores portrait, then steps back in page
        // history, and only then leaves the activity.
        if (hideCustomView()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (webView.canGoBack()) {
            goBack();
        } else
            super.onBackPressed();
    }

    protected void goBack() {
        webView.goBack();
        // An empty stack throws here, and the catch swallows it, leaving the header unchanged.
        try {
            list.remove(0);
            if (needHideBtnTitleRight() && list.size() == 1 && btn_title_right != null) {
                btn_title_right.setVisibility(View.INVISIBLE);
            }
            String title = map_title.get(list.get(0));
            txtTitle.setText(title);
        } catch (Exception e) {
        }
    }

    /**
     * Subclasses return false to keep the right title button visible after going back to the first
     * page.
     */
    protected boolean needHideBtnTitleRight() {
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // one; onResume resumes them.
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
        // Detaches any interface under JS_NAME so page scripts cannot call in after finishing, and
        // stops PhotoManager from delivering to this activity.
        webView.removeJavascriptInterface(JS_NAME);
        if (photoManager != null) {
            photoManager.setOnGetPhotoListener(null);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // A local copy lets the delayed task still reach the WebView, which is hidden now and
        // destroyed about a second later, with any exception printed.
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
     * Bridge for page scripts under JS_NAME. It goes back in history or closes the screen when
     * there is no history, on the main thread, as the bridge is called on its own thread.
     */
    public class AbsJavascriptInterface {
        @JavascriptInterface
        public void goBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView.canGoBack()) {
                        AbsWebActivity.this.goBack();
                    } else {
                        setHasFinishAnimation(true);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void run() {
        if (!isFinishing() && txtTitle != null) {
            txtTitle.setText(title);
        }
    }
}

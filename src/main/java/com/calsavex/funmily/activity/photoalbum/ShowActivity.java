/*
 * Shows an HTML5 photo album in a WebView, in one of two modes: a read-only viewer that loads a
 * published album from a URL, or an editor built from a local index.html template. In edit mode,
 * loadData swaps the template's @MAIN_JS@ placeholder for the chosen script. Once the page reports
 * it has loaded through the JavaScript bridge, the activity pushes the picture list, the music and
 * a start call into it as javascript: URLs. Choices from the picture, music and template screens
 * come back by request codes 232, 244 and 255 and rebuild the page, while 133 closes the flow
 * after saving. Both modes keep posting a synthetic tap onto the WebView through run().
 */
package com.calsavex.funmily.activity.photoalbum;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.photoalbum.choosepictures.ImgFileListActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.album.TemplateModel;
import com.calsavex.funmily.util.StatusBarUtil;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.util.ToastUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;

public class ShowActivity extends BaseActivity implements View.OnClickListener, Runnable {
    private WebView webView;
    private View iv_photo;
    private View iv_music;
    private View iv_muban;
    private View rl_bottom;
    private ProgressBar progressBar;
    private String html;
    private String Default_MuBan = "http://template.media-host.example/Public/moban/7/main.js?v=1606231812";
    /**
     * Default song name, audio and lyric URLs, passed to the save screen and to setMusic until
     * request 244 overwrites them.
     */
    private String name = "回忆里的那个人";
    private String filePath = "http://template.media-host.example/music/ml_152.mp3";
    private String lrcPath = "http://template.media-host.example/Public/lyric/music_152.lrc";
    /**
     * Last HTML string built by loadData; it is reused only through loadData, which rebuilds it
     * from html each time.
     */
    private String newHtml;
    private TemplateModel templateModel;
    /**
     * Set when the page is blanked before the music list opens, so that onStart rebuilds the page
     * once on return.
     */
    private boolean musicPause = false;
    /**
     * Working copy of Constants.list_pics, refreshed only when the picture picker reports
     * hasChange.
     */
    public final ArrayList<String> list_pics = new ArrayList<>();
    /**
     * Taken from the "isShow" extra; true selects the read-only viewer, false the editor.
     */
    private boolean isShow = false;
    private String htmlUrl;
    private String shareImageUrl;
    private SharePopupWindow sharePopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setshowFloatWindow(false);
        super.onCreate(savedInstanceState);
        StatusBarUtil.StatusBarLightMode(this);
        setContentView(R.layout.photo_album_show);
        init();
    }

    private void init() {
        sharePopupWindow = new SharePopupWindow(this, SharePopupWindow.ShareType.photoAlbum);
        isShow = getIntent().getBooleanExtra("isShow", false);
        webView = (WebView) findViewById(R.id.webView);
        iv_photo = findViewById(R.id.iv_photo);
        iv_music = findViewById(R.id.iv_music);
        iv_muban = findViewById(R.id.iv_muban);
        rl_bottom = findViewById(R.id.rl_bottom);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        initWebView();
        if (isShow) {
            setTitle(getIntent().getStringExtra("title"));
            setBtnTitleRightText("分享");
            shareImageUrl = getIntent().getStringExtra("imageUrl");
            htmlUrl = getIntent().getStringExtra("url");
            webView.loadUrl(htmlUrl);
            rl_bottom.setVisibility(View.GONE);
            findViewById(R.id.txtTitle).setOnClickListener(this);
            // Starts the repeating synthetic-tap loop one second after the album URL begins
            // loading.
            webView.postDelayed(this,1000);
        } else {
            setTitle("动感影集");
            setBtnTitleRightText("下一步");
            rl_bottom.setVisibility(View.VISIBLE);

            // The editor takes its pictures from the shared static list; if that list is empty the
            // screen closes before any page is loaded.
            if (Constants.list_pics.size() == 0) {
                setHasFinishAnimation(true);
                finish();
                return;
            }
            list_pics.addAll(Constants.list_pics);
            findViewById(R.id.txtTitle).setOnClickListener(this);
            // Registers the bridge before the local HTML loads, so the page's load callback can
            // reach this activity.
            initListener();
        }
    }

    private void initWebView() {
        webView.clearCache(true);
        webView.getSettings().setSupportZoom(false); // 禁止缩放
        // Renders the WebView in a software layer instead of a hardware one.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.getSettings().setJavaScriptEnabled(true); // 支持javascript
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // JavaScript alerts become toasts, and confirming the result lets the page script
                // continue without a dialog.
                ToastUtil.showOkToast(message);
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (!isFinishing() && progressBar != null) {
                    progressBar.setProgress(newProgress);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mystyle://")) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                LogUtil.d("webView", "webView onReceivedSslError");
                // Any certificate error cancels the load instead of proceeding; onReceivedError is
                // not involved here.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.d("webView", "onReceivedError  " + errorCode + ":" + description);
                // The error code is added to the toast only when Constants.v is positive.
                if (Constants.v > 0) {
                    ToastUtil.showErrorToast("网页加载失败，请稍候尝试:" + errorCode);
                } else {
                    ToastUtil.showErrorToast("网页加载失败，请稍候尝试");
                }
                setHasFinishAnimation(true);
                // Leaves the screen after any load error; in edit mode this goes through
                // onBackPressed, so the cancel dialog appears rather than an immediate close.
                onBackPressed();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtil.d("webView", "webView onPageStarted");
                if (!isFinishing() && progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.d("webView", "webView onPageFinish");
                if (!isFinishing() && progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

        });

        /************* 调整webView的大小,因充全屏 *******************/
        if (webView.getWidth() == 0) {
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    changeWebViewSize(webView.getWidth(), webView.getHeight());
                }
            });
        } else {
            changeWebViewSize(webView.getWidth(), webView.getHeight());
        }
    }

    /**
     * 调整webView的大小,因充全屏
     */
    private void changeWebViewSize(int width, int height) {
        int srcWidth = width;
        int srcHeight = height;
        // Integer division buckets the shape: heights from one to just under two widths give rate
        // 1 and leave the size unchanged. For example, 1080x1920 gives rate 1 and no change.
        int rate = srcHeight / srcWidth;

        if (rate == 1) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = null;
        if (rate > 1) {
            // Tall views get a 9:16 width taken from the height. For example, 1080x2400 gives rate
            // 2 and a width of 2400*9/16+1 = 1351.
            width = srcHeight * 9 / 16 + 1;
            layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.width = width;
            webView.setLayoutParams(layoutParams);
            webView.requestLayout();

        } else {
            // Wide views get a 16:9 height taken from the width, centred by a negative top margin.
            // For example, 1920x1080 gives h = 3414 and topMargin = (1080-3414)/2 = -1167.
            int h = srcWidth * 16 / 9 + 1;
            layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.topMargin = (height - h) / 2;
            layoutParams.height = h;
            webView.setLayoutParams(layoutParams);
            webView.requestLayout();
        }
        LogUtil.i("webView", "old:" + srcWidth + ":" + srcHeight + " new:" + layoutParams.width + ":" + layoutParams.height);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // Restarts JavaScript timers in addition to resuming the WebView itself.
        webView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void loadLocalHtml() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the template from disk off the main thread; html stays null until this
                // finishes, and only then is loadData posted back to the UI thread.
                html = Util.readFileToString(Constants.getAlbumHtml5Path() + File.separator + "index.html");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                });
            }
        }).start();
    }

    private void loadData() {
        // Needs html to be loaded first. The base URL is the album directory, so relative paths
        // inside the template resolve to local files. Each reload ends with a new onLoadCompelte,
        // which pushes the current pictures and music again.
        newHtml = html.replace("@MAIN_JS@", Default_MuBan);
        webView.loadDataWithBaseURL("file://" + Constants.getAlbumHtml5Path() + File.separator, newHtml, "text/html", "UTF-8", null);
    }

    @Override
    public void onBtnTitleRightClick(View v) {
        if (!isShow) {
            // Edit mode hands the pictures, music, name and, if one was picked, the template id to
            // the save screen under request 133.
            Intent intent = new Intent(this, SaveAlbumActivity.class);
            intent.putExtra("pics", list_pics);
            intent.putExtra("filePath", filePath);
            intent.putExtra("lyric", lrcPath);
            intent.putExtra("name", name);
            if (templateModel != null) {
                intent.putExtra("templateId", templateModel.uid);
            }
            startActivityForResult(intent, 133);
        } else {
            // View mode shares the album URL with the thumbnail taken from the "imageUrl" extra.
            share(this.htmlUrl, "动感影集", "我在趣拍乐园制作了一个动感影集［" + getIntent().getStringExtra("title") + "］，快来看看吧～", new UMImage(this, shareImageUrl));
        }

    }

    private void share(String url, String title, String Msg, UMImage thumb) {

        sharePopupWindow.showShareView(url, Msg, thumb, title, Msg);

    }

    private void initListener() {
        iv_photo.setOnClickListener(this);
        iv_music.setOnClickListener(this);
        iv_muban.setOnClickListener(this);
        // The page script reaches AbsJavascriptInterface under this global name; finish removes it
        // by the same name.
        webView.addJavascriptInterface(new AbsJavascriptInterface(), "huuhooActivityLocal");
        loadLocalHtml();
    }

    @Override
    public void onClick(final View v) {
        // Disables the tapped view for 500 ms to drop repeated taps that would open a screen
        // twice.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (v != null) {
                    v.setEnabled(true);
                }
            }
        }, 500);
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_photo:
                intent = new Intent(this, ImgFileListActivity.class);
                intent.putExtra("flag", true);
                intent.putExtra("isModify", true);
                startActivityForResult(intent, 232);
                break;
            case R.id.iv_music:
                // Forwards this activity's own extras to the music list, or an empty bundle when
                // none were given.
                Bundle bundle = getIntent().getExtras();
                if(bundle==null){
                    bundle = new Bundle();
                }
                intent = new Intent(this, AlbumMusicListNewActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 244);

                // Blanks the page while the music list is open; musicPause makes onStart rebuild
                // it on return, and the new music stored by request 244 is sent when the page
                // reports loaded.
                webView.loadData("", "text/html", "UTF-8");
                musicPause = true;
                break;
            case R.id.iv_muban:
                startActivityForResult(new Intent(this, AlbumTemplateActivity.class), 255);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the reload so that later restarts do not rebuild the page
        // again.
        if (musicPause) {
            musicPause = false;
            loadData();
        }
    }

    public void setStart() {
        LogUtil.d("Morgan", "setStart");
        if (webView != null) {
            // Calls the page's setStart function, then restarts the tap loop one second later.
            webView.loadUrl("javascript:setStart()");
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.postDelayed(this,1000);
        }
    }

    private String pics;

    public void setPics() {
        LogUtil.d("Morgan", "setPics");
        // Builds a JavaScript array literal with a trailing comma, for example
        // "['a.jpg','b.jpg',]". An empty list gives "[]".
        pics = "[";
        for (int i = 0; i < list_pics.size(); i++) {
            pics += toJsString(list_pics.get(i)) + ",";
        }
        pics += "]";
        LogUtil.d("morgan", pics);
        if (webView != null) {
            webView.loadUrl("javascript:setPics(" + pics + ")");
        }
    }

    public void setMusic(String filePath, String lrcPath) {
        LogUtil.d("Morgan", "setMusic");
        // A lyric path that is null or lacks ".lrc" is sent as an empty string, so the page
        // receives no lyric file.
        if (lrcPath == null || !lrcPath.contains(".lrc")) {
            lrcPath = "";
        }
        if (webView != null) {
            webView.loadUrl("javascript:setMusic(" + toJsString(filePath) + "," + toJsString(lrcPath) + ")");
        }
    }

    private static String toJsString(String value) {
        // String.valueOf turns null into the text "null", which is then quoted like any other
        // value.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '/' || c == ':' || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The picker edits Constants.list_pics directly, so the copy is refreshed and the page
            // rebuilt only when it reports hasChange.
            if (requestCode == 232) {
                if (data != null) {
                    boolean hasChange = data.getBooleanExtra("hasChange", false);
                    if (hasChange) {
                        list_pics.clear();
                        list_pics.addAll(Constants.list_pics);
                        loadData();
                    }
                }
            } else if (requestCode == 255) {
                templateModel = (TemplateModel) (data.getSerializableExtra("TEMPLATE"));
                // The new template's script replaces the default one, and the page is rebuilt with
                // it.
                Default_MuBan = templateModel.jsPath;
                loadData();
            } else if (requestCode == 244) {
                // The music choice is only stored here; the page receives it after the reload that
                // onStart triggers.
                filePath = data.getStringExtra("filePath");
                lrcPath = data.getStringExtra("lrcPath");
                name = data.getStringExtra("name");
            } else if (requestCode == 133) {
                // A completed save returns RESULT_OK to this screen's caller and closes it.
                setHasFinishAnimation(true);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        // Every result, whatever its code, is also forwarded to the share SDK so its callbacks
        // complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Blanks the page and removes the bridge before closing. The shared static picture list is
        // cleared so the next editing session starts empty, including the early exit in init.
        webView.loadData("", "text/html", "UTF-8");
        webView.removeJavascriptInterface("huuhooActivityLocal");
        Constants.list_pics.clear();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        if (!isShow) {
            // Edit mode asks for confirmation and closes only on the positive button; dismissing
            // the dialog keeps the editor open.
            Util.showDialog("确定要取消动感影集的制作吗？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            }, this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        final WebView webView = this.webView;
        // Hides the WebView at once and destroys it one second later; any exception from destroy
        // is only printed.
        webView.setVisibility(View.GONE);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.destroy();
                    LogUtil.d("webView", "webView destroy");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        },1000);
        super.onDestroy();
    }
    /**
     * 模拟点击
     **/
    private void setSimulateClick(View v, float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        // Sends a down and an up event at the same point, with the up event's times set 1000 ms
        // after the down event's. Both events are recycled after being dispatched.
        final MotionEvent downEvent = MotionEvent.obtain(downTime, downTime,
                MotionEvent.ACTION_DOWN, x, y, 0);
        downTime += 1000;
        final MotionEvent upEvent = MotionEvent.obtain(downTime, downTime,
                MotionEvent.ACTION_UP, x, y, 0);
        v.onTouchEvent(downEvent);
        v.onTouchEvent(upEvent);
        downEvent.recycle();
        upEvent.recycle();
    }
    @Override
    public void run() {
        if(webView!=null) {
            float x = 100;
            float y = 100;
            setSimulateClick(webView,x,y);
            // Removing pending callbacks before reposting keeps at most one queued tap, repeating
            // every two seconds at (100,100).
            webView.removeCallbacks(this);
            webView.postDelayed(this,2000);
        }

    }

    public class AbsJavascriptInterface {
        @JavascriptInterface
        public void onLoadCompelte() {
            // Pictures and music are sent 400 ms after load and the start call at 600 ms, so the
            // page has its data before it starts. filePath is read when the post runs, so the
            // latest music choice is used.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setPics();
                    if (filePath != null) {
                        setMusic(filePath, lrcPath);
                    }
                }
            }, 400);
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setStart();
                }
            }, 600);
        }

    }
}

/*
 * Configures UMeng's SDK and third-party platform credentials, and runs a platform login that
 * returns the user id and token to the calling activity. doOauth registers this object as an
 * activity-result listener before requesting platform info, because the platform login reports
 * back through the activity's onActivityResult. That callback unregisters itself and then forwards
 * the result to UMShareAPI. On completion, the activity receives the id and token only if it
 * implements onGetLoginInfo.
 */
package com.calsavex.funmily.activity.util;

import android.content.Intent;
import android.widget.Toast;

import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.interfaces.ActivityInterface;
import com.obtazo.library.interfaces.OnActivityResultListener;
import com.obtazo.library.util.ToastUtil;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;
import java.util.Set;

public final class UMengManager implements OnActivityResultListener {

    private BaseActivity activity;
    private UMShareAPI mShareAPI;

    /**
     * Static and needs no instance. It must run before any share or login call so UMShareAPI has
     * the platform keys configured.
     */
    public static void initShare() {
        UMConfigure.init(MApplication.getInstance().getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_APP_KEY");
        PlatformConfig.setWeixin(Constants.WXAppId, Constants.WXAppSecret);
        PlatformConfig.setSinaWeibo(Constants.SinaAppId, Constants.SinaAppSecret,
                "http://sns.whalecloud.com/sina2/callback");// 新浪微博重定向地址
        PlatformConfig.setQQZone(Constants.QQAppId, Constants.QQAppSecret);
    }

    public UMengManager(BaseActivity activity) {
        this.activity = activity;
        this.mShareAPI = UMShareAPI.get(activity);
    }

    public void doOauth(final SHARE_MEDIA platform) {

        try {

            // Registration has to come before getPlatformInfo so the result of the platform's
            // login screen reaches onActivityResult below.
            activity.addOnActivityResultListeners(this);

            mShareAPI.getPlatformInfo(activity, platform, new UMAuthListener() {

                @Override
                public void onStart(SHARE_MEDIA platform) {

                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

                    try {

                        // The activity can finish while the platform login is still open, and
                        // results that arrive after that are dropped.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        LogUtil.i("TestData", "status:" + action);
                        if (data != null) {
                            writeLog(data);

                            // Platforms name these fields differently. uid falls back to openid
                            // when blank, and accessToken falls back to access_secret when empty;
                            // either value can still end up null.
                            String uid = data.get("uid");
                            if (uid == null || uid.trim().length() == 0) {
                                uid = data.get("openid");
                            }
                            String accessToken = data.get("accessToken");
                            if (accessToken == null || accessToken.length() == 0) {
                                accessToken = data.get("access_secret");
                            }

                            if (activity instanceof onGetLoginInfo) {
                                ((onGetLoginInfo) activity).getLoginInfoComplete(platform, uid, accessToken);
                            }

                        } else {
                            LogUtil.i("TestData", "授权信息为空");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    // Errors and cancellation are only shown to the user; the activity's
                    // onGetLoginInfo callback is not invoked.
                    LogUtil.e("TestData", "error" + t.getMessage());
                    ToastUtil.showOkToast(t.getMessage());
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    Toast.makeText(MApplication.getInstance(), "已取消", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(ActivityInterface activty, int requestCode, int resultCode, Intent data) {

        // The listener is one-shot: it removes itself on the first result, so each doOauth call
        // registers it again.
        activty.removeOnActivityResultListener(this);

        if (mShareAPI != null) {
            mShareAPI.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Logs only the key names, one per line, and never the values.
     */
    private void writeLog(Map<String, String> data) {

        StringBuilder sb = new StringBuilder();
        Set<String> sets = data.keySet();
        if (sets != null && sets.isEmpty() == false) {
            for (String key : sets) {
                // 只记录键名，不记录令牌等授权信息的值
                sb.append(key + "\r\n");
            }

            LogUtil.e("TestData", sb.toString());
        }
    }

    public interface onGetLoginInfo {
        /**
         * The activity implements this to receive login results. openId is the uid or openid value
         * chosen above, and token is the accessToken or access_secret value.
         */
        void getLoginInfoComplete(SHARE_MEDIA platform, String openId, String token);
    }
}

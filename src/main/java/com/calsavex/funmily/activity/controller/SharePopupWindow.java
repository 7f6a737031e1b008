/*
 * Shows a bottom-anchored share dialog with four platform buttons and hands the chosen platform to
 * the Umeng ShareAction API. Callers fill the fields through one of two showShareView overloads:
 * the five-argument form selects link sharing (shareType 0), and the image-only form selects image
 * sharing (shareType 1). A platform tap dismisses the dialog and passes the stored fields to the
 * static share method. That method builds either an image share or a UMWeb link share, with title
 * and description rules that depend on the platform. One static listener shows a toast on success
 * or failure.
 */
package com.calsavex.funmily.activity.controller;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calsavex.funmily.R;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.util.ToastUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * 分享弹窗
 *
 */
public class SharePopupWindow extends Dialog implements View.OnClickListener {

    /**
     * Activity used to inflate the layout and to build each ShareAction.
     */
    private Activity mContext;
    private View contentView;

    public ShareType type;
    public String contentUrl;
    public String content;
    public String title;
    public String shareContent;

    public UMImage img_icon;
    public String headUrl;

    public enum ShareType {
        photoAlbum, //照片集分享
        shareWeb    //网页分享
    }

    /**
     * 0 for link sharing and 1 for image-only sharing; set by whichever showShareView overload was
     * called last.
     */
    private int shareType;

    /**
     * Shared by every dialog because share() is static; onResult and onError show toasts, while
     * onStart and onCancel do nothing.
     */
    private static UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            ToastUtil.showOkToast("分享完成");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            ToastUtil.showOkToast("分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
        }
    };

    public SharePopupWindow(Activity context, ShareType type) {
        super(context, R.style.context_munu_dialog);
        this.type = type;
        this.mContext = context;
        this.setCanceledOnTouchOutside(true);

        // Both share types use the same share layout.
        contentView = mContext.getLayoutInflater().inflate(R.layout.shareplat, null);

        // 初始化界面控件
        init();
        setContentView(contentView);
        Window dialogWindow = getWindow();
        // Anchors the dialog to the bottom edge of the screen.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    private void init() {
        contentView.findViewById(R.id.share_sina).setOnClickListener(this);
        contentView.findViewById(R.id.share_qq).setOnClickListener(this);
        contentView.findViewById(R.id.share_wxpy).setOnClickListener(this);
        contentView.findViewById(R.id.share_weixin).setOnClickListener(this);
        // The cancel button is optional in the layout, so its listener is attached only when the
        // view exists.
        if (contentView.findViewById(R.id.tv_cancel) != null) {
            contentView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel only closes the dialog; every other tap also closes it and then shares.
        if (v.getId() == R.id.tv_cancel) {
            dismissPopup();
            return;
        }
        dismissPopup();
        // share_wxpy maps to WEIXIN_CIRCLE and share_weixin maps to WEIXIN.
        switch (v.getId()) {
            case R.id.share_sina:
                doShare(SHARE_MEDIA.SINA);
                break;
            case R.id.share_qq:
                doShare(SHARE_MEDIA.QQ);
                break;
            case R.id.share_wxpy:
                doShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.share_weixin:
                doShare(SHARE_MEDIA.WEIXIN);
                break;
        }
    }

    public void showShareView(String contentUrl,
                              String content,
                              UMImage img_icon,
                              String title,
                              String shareContent) {
        this.contentUrl = contentUrl;
        this.content = content;
        this.title = title;
        this.shareContent = shareContent;
        this.img_icon = img_icon;
        this.shareType = 0;
        this.show();
    }

    public void showShareView(UMImage img_icon) {
        this.img_icon = img_icon;
        // The text fields keep whatever an earlier link-share call stored, but the image path does
        // not read them.
        this.shareType = 1;
        this.show();
    }

    //最后分享
    private void doShare(SHARE_MEDIA shareMedia) {
        share(mContext,shareMedia,title,content,contentUrl,img_icon,shareContent,shareType);
    }


    public void dismissPopup() {
        if (this.isShowing()) {
            dismiss();
        }
    }





    public static void share(Activity context, SHARE_MEDIA share_media, String title, String content, String contentUrl, UMImage umImage, String shareContent, int type) {
        // Image path: quality compression, the image as media and, for SINA only, a fixed text
        // containing Constants.SHARE_URL_APP; the return skips the link rules below.
        if (type == 1) {
            umImage.compressStyle = UMImage.CompressStyle.QUALITY;
            ShareAction shareAction = new ShareAction(context)
                    .setPlatform(share_media)
                    .setCallback(shareListener)
                    .withMedia(umImage);
            if (share_media == SHARE_MEDIA.SINA) {
                shareAction.withText("星光课堂-儿童潜能开发教学平台，发现·培养·成就 地址>>>"+ Constants.SHARE_URL_APP+" @样例乐园SampleApp");
            }
            shareAction.share();
            return;
        }
        // On the link path the thumbnail is optional, so compression is set only when an image was
        // given.
        if(umImage != null){
            umImage.compressStyle = UMImage.CompressStyle.SCALE;
        }

        // QQ, WEIXIN, WEIXIN_CIRCLE and QZONE keep content as given, and other platforms get a
        // fixed suffix, with SINA getting a second suffix before it. Because of the suffix, the
        // empty-text default below can apply only to these four platforms; a null content on other
        // platforms becomes text starting with "null".
        if(share_media == SHARE_MEDIA.QQ || share_media == SHARE_MEDIA.WEIXIN ||
                share_media == SHARE_MEDIA.WEIXIN_CIRCLE || share_media == SHARE_MEDIA.QZONE){
        }else{
            if (share_media == SHARE_MEDIA.SINA){
                content = content + "  @样例乐园SampleApp";//新浪加上账号
            }
            content = content + " 地址>>> ";
        }

        if(TextUtils.isEmpty(content)){
            content = "样例乐园";
        }
        // Only QQ gets a default title when none is given.
        if(share_media == SHARE_MEDIA.QQ && TextUtils.isEmpty(title)){
            title = "样例乐园";
        }
        // For WEIXIN_CIRCLE, the title and shareContent are joined with a newline.
        if(share_media == SHARE_MEDIA.WEIXIN_CIRCLE){//朋友圈的标题逻辑
            title = title + "\n" + shareContent;
        }
        UMWeb web = new UMWeb(contentUrl);
        web.setThumb(umImage);

        // The four listed platforms use shareContent as the link description, and all other
        // platforms use the adjusted content.
        if(share_media == SHARE_MEDIA.QQ || share_media == SHARE_MEDIA.QZONE
                 || share_media == SHARE_MEDIA.WEIXIN
                 || share_media == SHARE_MEDIA.WEIXIN_CIRCLE){
            web.setDescription(shareContent);
            web.setTitle(title);
        } else{
            web.setTitle(title);
            web.setDescription(content);
        }

        new ShareAction(context).setPlatform(share_media).setCallback(shareListener).withMedia(web)
                .share();
    }

}

/*
 * Base payment helper. Subclasses implement goToPay, and onPayStart, onSuccess and onFail forward
 * outcomes to a single OnPayResultListener. Every call checks the listener for null, so a helper
 * without a listener just does nothing.
 */
package com.obtazo.library.abs;

import android.app.Activity;

import com.obtazo.library.util.ToastUtil;

/**
 * 打开支付界面的基类Helper
 */
public abstract class AbsPayHelper {
    public interface OnPayResultListener {
        void onPayStart();

        void onPayFailed(String message);

        void onPaySuccess();
    }

    protected int total_price;
    /**
     * Despite its name, this listener receives start, failure and success events.
     */
    protected OnPayResultListener onPaySuccessListener;

    public AbsPayHelper(OnPayResultListener onPaySuccessListener) {
        this.onPaySuccessListener = onPaySuccessListener;
    }

    public void onPayStart() {
        if (onPaySuccessListener != null) {
            onPaySuccessListener.onPayStart();
        }
    }

    public void onSuccess() {
        if (onPaySuccessListener != null) {
            onPaySuccessListener.onPaySuccess();
        }
    }

    public void onFail(String message) {
        // The error toast appears only for a non-null, non-empty message, but the listener is told
        // of the failure either way, possibly with null.
        if (message != null && !message.isEmpty()) {
            ToastUtil.showErrorToast(message);
        }
        if (onPaySuccessListener != null) {
            onPaySuccessListener.onPayFailed(message);
        }
    }

    /**
     * Replaces the listener passed to the constructor.
     */
    public void setOnPayResultListener(OnPayResultListener onPayResultListener) {
        this.onPaySuccessListener = onPayResultListener;
    }

    /**
     * 去支付
     *
     * @param activity
     * @param accountId
     * @param goodsName
     * @param goodsDesc
     * @param price
     * @param extra
     */
    public abstract void goToPay(Activity activity, String accountId, String goodsName, String goodsDesc, float price, String extra);
}

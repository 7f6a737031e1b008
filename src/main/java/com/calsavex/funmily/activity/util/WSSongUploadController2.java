/*
 * Uploads several local files in parallel under one request. A single GetUploadTokenTask sends the
 * file names joined by '#', and the returned token list is paired with the local paths by
 * position. All uploads share this instance as their listener. A countdown of outstanding uploads
 * triggers onUploadFinish once every upload has succeeded, with public URLs chosen from each
 * token's file extension. Every listener callback carries the whole path array rather than the
 * single file concerned.
 */
package com.calsavex.funmily.activity.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.chinanetcenter.wcs.android.api.FileUploader;
import com.chinanetcenter.wcs.android.entity.OperationMessage;
import com.chinanetcenter.wcs.android.listener.FileUploaderListener;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.task.tokenHandler.GetUploadTokenTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.lorvalio.ysmplayer.utils.FilenameUtils;

import org.json.JSONObject;

public class WSSongUploadController2 extends FileUploaderListener implements OnTaskCompleteListener<TokenModel> {

    public static final String TAG = "WSSongUploadController2";

    public interface onGetUploadUrlListener {

        /**
         * 上传文件
         *
         * @param filePath
         */
        void onStartUpload(String[] filePath);

        /**
         * 上传进度
         *
         * @param progress
         * @param filePath
         */
        void onUploading(int progress, String[] filePath);

        /**
         * 获取Token
         *
         * @param model
         * @param filePath
         */
        void onGetToken(TokenModel model, String[] filePath);

        /**
         * 获取Token 失败
         */
        void onGetTokenFail(String[] filePath);

        /**
         * 上传完成
         *  @param fileUrls
         * @param filePath
         * @param requestId
         * @param fileNames
         */
        void onUploadFinish(String[] fileUrls, String[] filePath, String requestId, String[] fileNames);

        /**
         * 上传失败
         *
         * @param filePath
         */
        void onUploadFail(String[] filePath);

    }

    private Context mContext;

    private onGetUploadUrlListener mListener;
    /**
     * Number of uploads still outstanding, set from the token count when uploads start and
     * decremented on each success.
     */
    private int taskCount;
    private TokenModel mTokenModel;
    private String[] filePaths;

    public WSSongUploadController2(Context context, onGetUploadUrlListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void uploadFile(String[] localFilePaths, String category, String[] fileNameList, String ext) {
        filePaths = localFilePaths;
        // The names are joined into one argument, so "a.mp4" and "b.jpg" are sent as
        // "a.mp4#b.jpg".
        GetUploadTokenTask.GetUploadTokenRequest mRequest = new GetUploadTokenTask.GetUploadTokenRequest(category, TextUtils.join("#", fileNameList), ext);
        GetUploadTokenTask mTask = new GetUploadTokenTask(mContext, mRequest, this);
        mTask.needToast = false;
        mTask.start();
    }

    @Override
    public void onTaskComplete(TokenModel result) {
        mTokenModel = result;
        if (mListener != null) {
            mListener.onGetToken(result, filePaths);
        }
        // Uploads start only on status 1. Any other status stops after onGetToken with no further
        // callback.
        if (result.status == 1 && mContext != null) {
            getToken(result);
        }
    }

    @Override
    public void onTaskFailed(String msg, int requestId) {
        if (mListener != null) {
            mListener.onGetTokenFail(filePaths);
        }
    }


    @Override
    public void onTaskLoadMoreComplete(TokenModel result) {

    }

    @Override
    public void onTaskCancel() {

    }

    private void getToken(TokenModel mTokenModel) {
        if (mTokenModel == null) {
            return;
        }
        // The count is set before any upload starts so that onSuccess can count down from it.
        taskCount = mTokenModel.token_list.size();
        // Token i is paired with filePaths[i], so the tokens must come back in the same order as
        // the paths and be no more numerous. onStartUpload fires once per token, each time with
        // the full array, and uploads start only while a listener is set.
        for (int i = 0; i < mTokenModel.token_list.size(); i++) {
            if (mListener != null) {
                mListener.onStartUpload(filePaths);
                FileUploader.upload(mTokenModel.token_list.get(i).token, filePaths[i], this);
            }
        }

    }

    private String[] getFileUrls() {
        String[] fileUrls = new String[mTokenModel.token_list.size()];
        for (int i = 0; i < mTokenModel.token_list.size(); i++) {
            // The URL base is chosen by extension: mp4 uses the video base and jpg uses the image
            // base. Any other extension leaves that entry null.
            switch (FilenameUtils.getExtension(mTokenModel.token_list.get(i).fileName)) {
                case "mp4":
                    fileUrls[i] = Constants.familyCommonsCncVideoURL + mTokenModel.token_list.get(i).fileName;
                    break;
                case "jpg":
                    fileUrls[i] = Constants.familyCommonsCncImageURL + mTokenModel.token_list.get(i).fileName;
                    break;
            }
            Log.i(TAG, "file url: " + fileUrls[i]);
        }
        return fileUrls;
    }

    private String[] getFileNames() {
        String[] fileNames = new String[mTokenModel.token_list.size()];
        for (int i = 0; i < mTokenModel.token_list.size(); i++) {
            fileNames[i] = mTokenModel.token_list.get(i).fileName;
        }
        return fileNames;
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        if (mListener != null) {
            // The countdown runs only while a listener is set. The finish callback fires once, on
            // the success that brings the count to 0. Because all uploads share this listener, the
            // count cannot tell which file finished.
            taskCount--;
            if (taskCount == 0) {
                mListener.onUploadFinish(getFileUrls() ,filePaths ,mTokenModel.requestId ,getFileNames());
            }
        }
    }

    @Override
    public void onFailure(OperationMessage message) {
        // Each failing upload calls onUploadFail separately, so several failures report more than
        // once. onUploadFinish is then never reached because the count never hits zero.
        LogUtil.e(TAG, "onFailure: file--> " + filePaths + "   reason---> " + message.getMessage() + ",status" + message.getStatus());
        if (mListener != null) {
            mListener.onUploadFail(filePaths);
        }
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        if (mListener != null) {
            // This is the percentage of whichever upload reported last. Concurrent uploads
            // interleave, so the value can jump between files.
            float percent = ((float) bytesWritten / (float) totalSize) * 100;
            mListener.onUploading((int) (percent), filePaths);
        }
    }
}

/*
 * Uploads a single local file in two stages. First a GetUploadTokenTask asks the server for an
 * upload token; when that succeeds, the file is sent through the WCS FileUploader with the token.
 * The controller acts as both the task listener and the uploader listener, so the token result,
 * progress, finish and failure all arrive here and are passed to onGetUploadUrlListener along with
 * the local path. filePath, mToken and mTokenModel hold the state of one upload, and a new
 * uploadFile call overwrites them.
 */
package com.calsavex.funmily.activity.util;

import android.content.Context;

import com.chinanetcenter.wcs.android.api.FileUploader;
import com.chinanetcenter.wcs.android.entity.OperationMessage;
import com.chinanetcenter.wcs.android.listener.FileUploaderListener;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.Token;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.task.tokenHandler.GetUploadTokenTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class WSSongUploadController extends FileUploaderListener implements OnTaskCompleteListener<TokenModel> {

    public static final String TAG = "WSSongUploadController";

    public interface onGetUploadUrlListener {

        /**
         * 上传文件
         *
         * @param filePath
         */
        void onStartUpload(String filePath);

        /**
         * 上传进度
         *
         * @param progress
         * @param filePath
         */
        void onUploading(int progress, String filePath);

        /**
         * 重复上传
         *
         * @param filePath
         */
        void onUploadRepeat(String filePath);


        /**
         * 获取Token
         *
         * @param model
         * @param filePath
         */
        void onGetToken(TokenModel model, String filePath);

        /**
         * 获取Token 失败
         */
        void onGetTokenFail(String filePath);

        /**
         * 上传完成
         *
         * @param fileUrl
         * @param filePath
         * @param requestId
         * @param fileName
         */
        void onUploadFinish(String fileUrl, String filePath, String requestId, String fileName);

        /**
         * 上传失败
         *
         * @param filePath
         */
        void onUploadFail(String filePath);

    }

    private Context mContext;

    private onGetUploadUrlListener mListener;
    private Token mToken;
    private TokenModel mTokenModel;
    private String filePath;

    public WSSongUploadController(Context context, onGetUploadUrlListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void uploadFile(String localFilePath, String category, String ext, String fileNameList) {
        // The path is recorded before the task starts because every later callback reports it.
        filePath = localFilePath;
        GetUploadTokenTask.GetUploadTokenRequest mRequest = new GetUploadTokenTask.GetUploadTokenRequest(category, ext, fileNameList);
        GetUploadTokenTask mTask = new GetUploadTokenTask(mContext, mRequest, this);
        mTask.needToast = false;
        mTask.start();
    }

    @Override
    public void onTaskComplete(TokenModel result) {
        mTokenModel = result;
        if (mListener != null) {
            // onGetToken fires for every result, before the status is checked.
            mListener.onGetToken(result, filePath);
        }
        if (result.status == 2) {//该文件已经存在
            if (mListener != null) {
                mListener.onUploadRepeat(filePath);
            }
        } else if (mContext != null) {
            getToken(result);
        }
    }

    @Override
    public void onTaskFailed(String msg, int requestId) {
        if (mListener != null) {
            mListener.onGetTokenFail(filePath);
        }
    }

    @Override
    public void onTaskLoadMoreComplete(TokenModel result) {

    }

    @Override
    public void onTaskCancel() {

    }

    private void getToken(TokenModel mTokenModel) {
        // An upload starts only when exactly one token came back. With zero or several tokens the
        // method returns with no further callback.
        if (mTokenModel == null || mTokenModel.token_list.size() != 1) {
            return;
        }
        mToken = mTokenModel.token_list.get(0);
        if (mToken != null) {
            if (mListener != null) {
                mListener.onStartUpload(filePath);
            }
            FileUploader.upload(mToken.token, filePath, this);
        }
    }

    private String getFileUrl() {
        // The public URL is the configured video base plus the server-assigned fileName from the
        // token, not the local file name.
        String fileUrl = Constants.familyCommonsCncVideoURL + mToken.fileName;
        return fileUrl;
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        // The response code and body are ignored, and any success is reported as finished.
        if (mListener != null) {
            mListener.onUploadFinish(getFileUrl(), filePath, mTokenModel.requestId, mToken.fileName);
        }
    }

    @Override
    public void onFailure(OperationMessage message) {
        LogUtil.e(TAG, "onFailure: file--> " + filePath + "   reason---> " + message.getMessage());
        if (mListener != null) {
            mListener.onUploadFail(filePath);
        }
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        if (mListener != null) {
            // Per-file percentage; for example, 300 of 1200 bytes gives 25.
            float percent = ((float) bytesWritten / (float) totalSize) * 100;
            mListener.onUploading((int) (percent), filePath);
        }
    }
}

/*
 * Uploads a list of files in sequence through the WCS FileUploader and reports progress as a
 * percentage of the whole batch. The constructor sums all file lengths. onProgress turns each
 * file's cumulative byte count into a delta and adds it to a running total. Each success appends
 * its code and moves to the next file. Any failure calls failed() and stops the chain, so
 * onUploadFileComplete is not reached in that case.
 */
package com.calsavex.funmily.activity.util;

import android.util.Log;

import com.chinanetcenter.wcs.android.api.FileUploader;
import com.chinanetcenter.wcs.android.entity.OperationMessage;
import com.chinanetcenter.wcs.android.listener.FileUploaderListener;
import com.calsavex.funmily.model.Token;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class UploadWS extends FileUploaderListener {
    public static final String TAG = "UploadWS";

    public interface UploadFileWSManager {
        void onUploadFileComplete(String reqId, String displayFileUrls, String statuses);

        void transferred(long total, long transferredBytes, int percent, int current, int count);

        void failed();
    }

    public List<Token> list;
    public String requestId;
    public String fileNames;
    public String statuses = "";
    public int filecount = 0;
    public int index = 0;
    public UploadFileWSManager uploadListener;
    /**
     * Bytes uploaded across all files so far, built up from per-file deltas in onProgress.
     */
    private long mUploadedFileSize = 0;
    /**
     * Last cumulative byte count reported for the current file. upload resets it to 0 so the next
     * file's deltas start fresh.
     */
    private int mLastBitWritten = 0;
    private long mTotalFileSize = 0;
    private boolean mStop = false;


    public UploadWS(List<Token> list, String reqId, String displayFileUrls, UploadFileWSManager uploadFileWSManager) {
        this.list = list;
        this.requestId = reqId;
        this.fileNames = displayFileUrls;
        this.uploadListener = uploadFileWSManager;
        this.statuses = "";
        this.index = 0;
        this.filecount = list.size();
        // Summed once from File.length, which gives 0 for a file that does not exist.
        for (Token token : list) {
            mTotalFileSize += token.file.length();
        }
    }

    public void startUpload() {
        startUpload(0);
    }

    public void startUpload(int index) {
        Log.e(TAG, "upLoad: " + index);
        this.index = index;
        if (list != null && list.size() > index) {
            Token token = list.get(index);
            upload(token.token, token.file);
        } else {
            Log.e(TAG, "upLoad: in else");
            // Removes the leading '#' added by the first success, so "#200#200" becomes "200#200".
            if (statuses != null && statuses.length() > 1) {
                statuses = statuses.substring(1);
            }
            if (uploadListener != null) {
                Log.e(TAG, "upLoad: on upload file complete");
                uploadListener.onUploadFileComplete(requestId, fileNames, statuses);
            }
        }
    }

    private void upload(String token, File file) {
        Log.e(TAG, "upload: -->" + file.getAbsolutePath());
        mLastBitWritten = 0;
        FileUploader.upload(token, file, this);
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        // code为状态码，response为服务器返回的JSON对象
        LogUtil.e(TAG, code + " " + response.toString());
        statuses += "#" + code;
        index++;
        startUpload(index);
    }

    @Override
    public void onFailure(OperationMessage message) {
        // 任一文件上传失败即通知整体失败
        LogUtil.e(TAG, message.toString());
        // No code is appended and startUpload is not called, so the remaining files are never sent
        // and onUploadFileComplete is not called.
        if (uploadListener != null) {
            uploadListener.failed();
        }
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        // bytesWritten 是已上传的字节数 totalSize是总字节数
        if (uploadListener != null) {
            // For example, with files of 1000 and 3000 bytes, finishing the first gives 1000 of
            // 4000, which is 25. A later report of 1500 bytes on the second file adds 1500, giving
            // 2500 of 4000, which is 62. The total and bytes passed alongside the percentage are
            // still per file.
            mUploadedFileSize += bytesWritten - mLastBitWritten;
            mLastBitWritten = bytesWritten;
            float percent = mTotalFileSize > 0 ? ((float) mUploadedFileSize / (float) mTotalFileSize) * 100 : 0;
            uploadListener.transferred(totalSize, bytesWritten, (int) (percent), index + 1, filecount);
        }

    }

    public void setUploadFileWSManager(UploadFileWSManager uploadListener) {
        this.uploadListener = uploadListener;
    }
}

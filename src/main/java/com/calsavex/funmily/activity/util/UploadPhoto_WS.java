/*
 * Uploads a list of files one after another through the WCS FileUploader, each with its own token,
 * and reports per-file progress and a final status summary to a listener. Each success or failure
 * callback appends a '#'-prefixed code to statuses and then starts the next index, so uploads run
 * strictly in sequence. A failure is recorded as 500 and does not stop the chain. Once the index
 * passes the end of the list, the leading '#' is removed and onUploadFileComplete receives a
 * string such as "200#500#200".
 */
package com.calsavex.funmily.activity.util;

import com.chinanetcenter.wcs.android.api.FileUploader;
import com.chinanetcenter.wcs.android.entity.OperationMessage;
import com.chinanetcenter.wcs.android.listener.FileUploaderListener;
import com.calsavex.funmily.model.Token;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class UploadPhoto_WS extends FileUploaderListener {

    public interface UploadFileWSManager {
        void onUploadFileComplete(String reqId, String displayFileUrls, String statuses);

        void transferred(long total, long transferredBytes, int percent, int current, int count);
    }

    public List<Token> list;
    public String requestId;
    public String fileNames;
    public String statuses = "";
    /**
     * Fixed at construction from list.size() and reported as the file count in every progress
     * callback.
     */
    public int filecount = 0;
    public int index = 0;
    public UploadFileWSManager uploadListener;


    public UploadPhoto_WS(List<Token> list, String reqId, String displayFileUrls, UploadFileWSManager uploadFileWSManager) {
        this.list = list;
        this.requestId = reqId;
        this.fileNames = displayFileUrls;
        this.uploadListener = uploadFileWSManager;
        this.statuses = "";
        this.index = 0;
        this.filecount = list.size();
    }

    public void startUpload() {
        startUpload(0);
    }

    /**
     * The index is stored so later callbacks know which file is in progress. Starting at a
     * non-zero index skips the earlier files and leaves no status for them.
     */
    public void startUpload(int index) {
        this.index = index;
        if (list != null && list.size() > index) {
            Token token = list.get(index);
            upload(token.token, token.file);
        } else {
            // Removes the leading '#' added by the first callback, so "#200#500" becomes
            // "200#500". An empty list leaves statuses as an empty string.
            if (statuses != null && statuses.length() > 1) {
                statuses = statuses.substring(1);
            }
            if (uploadListener != null) {
                uploadListener.onUploadFileComplete(requestId, fileNames, statuses);
            }
        }
    }

    private void upload(String token, File file) {
        FileUploader.upload(token, file, this);
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        // code为状态码，response为服务器返回的JSON对象
        LogUtil.e("tyler", code + " " + response.toString());
        statuses += "#" + code;
        index++;
        startUpload(index);
    }

    @Override
    public void onFailure(OperationMessage message) {
        // 上传失败时记为500，继续上传下一个文件
        LogUtil.e("tyler", message.toString());
        statuses += "#500";
        index++;
        startUpload(index);
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        // bytesWritten 是已上传的字节数 totalSize是总字节数
        if (uploadListener != null) {
            // Progress is per file, not across the batch. For example, 512 of 2048 bytes gives 25,
            // and index + 1 is the 1-based number of the current file.
            float percent = totalSize > 0 ? ((float) bytesWritten / (float) totalSize) * 100 : 0;
            uploadListener.transferred(totalSize, bytesWritten, (int) (percent), index + 1, filecount);
        }

    }

    public void setUploadFileWSManager(UploadFileWSManager uploadListener) {
        this.uploadListener = uploadListener;
    }
}

/*
 * Deletes selected media files from the box named in the current device info.
 * DeleteMediaFileRequest.formId turns a photo selection into the comma-separated id list the
 * request sends. praseJson only logs the reply and hands listeners an empty list.
 */
package com.calsavex.funmily.task.boxAlbum;

import android.content.Context;
import android.util.Log;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeleteMediaFileTask extends BaseTask<ArrayList<String>> {
    public final static String TAG = DeleteMediaFileTask.class.getSimpleName();

    public DeleteMediaFileTask(Context ctx, BaseRequest params,
                               OnTaskCompleteListener<ArrayList<String>> listener) {
        super(ctx, params, listener);
    }


    public DeleteMediaFileTask(Context ctx, BaseRequest params) {
        super(ctx, params);
    }

    @Override
    protected String getApiMethodName() {
        String boxAddr = Constants.getDeviceInfo()
                .getAddress();
        // The box address is read on each call and prefixed directly to the path.
        return boxAddr + "boxcenter/deleteMediaFile";
    }


    @Override
    protected ArrayList<String> praseJson(JSONObject jsonObject)
            throws Throwable {
        // The list stays empty whatever the reply holds; only the log line sees the body.
        ArrayList<String> userLists = new ArrayList<String>();
        Log.e(TAG, "praseJson: " + jsonObject.toString());
        return userLists;
    }

    public static class DeleteMediaFileRequest extends BaseRequest {
        public String userId;//	用户的id	string
        public String ids;//	要删除的文件id	String   使用逗号分隔


        public void formId(List<BoxAlbumPhotoModel> data) {
            StringBuffer strucBuilder = new StringBuffer();
            // A null or empty list returns early and leaves ids as it was. This differs from a
            // list with nothing selected, where ids becomes "".
            if (data == null || data.size() == 0) return;
            for (int i = 0; i < data.size(); i++) {
                // Only selected models contribute. With uids 7, 8 and 9 and the first and third
                // selected, the builder holds "7,9," before trimming and "7,9" after.
                if (data.get(i).isSelected) {
                    strucBuilder.append(data.get(i).uid);
                    strucBuilder.append(",");
                }
            }
            // drop the trailing comma
            if (strucBuilder.length() > 0) {
                strucBuilder.deleteCharAt(strucBuilder.length() - 1);
            }
            ids = strucBuilder.toString();

        }

    }

}

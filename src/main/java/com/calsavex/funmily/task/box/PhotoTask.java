package com.calsavex.funmily.task.box;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.model.box.BoxPhotoModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoTask extends BaseTask<ArrayList<BoxPhotoModel>> {

    private static final String TAG = PhotoTask.class.getSimpleName();
    public String headUrl;
    public String url;

    public PhotoTask(Context ctx, String path, String headUrl,
                     BaseRequest params) {
        super(ctx, params);
        this.url = path;
        this.headUrl = headUrl.replace("http://", "");

    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected String getApiMethodName() {
        LogUtil.e(TAG, "getApiMethodName url-->" + url);
        return url;
    }

    @Override
    protected ArrayList<BoxPhotoModel> praseJson(JSONObject jsonObject)
            throws Throwable {
        System.out.println("==========>>>" + jsonObject.toString());
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        ArrayList<BoxPhotoModel> photoModels = new ArrayList<BoxPhotoModel>();
        // A missing or empty "items" array yields an empty list, never null.
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                BoxPhotoModel bpm = new BoxPhotoModel();
                bpm.filePath = item.optString("filePath");
                // A path that already holds the host is kept as is; otherwise "a.jpg" with headUrl
                // "box/" becomes "box/a.jpg". An entry with no filePath gets "" from optString, so
                // it ends up as the bare host.
                if (!bpm.filePath.contains(headUrl)) {
                    bpm.filePath = headUrl + bpm.filePath;
                }
                bpm.filePath = bpm.getFilePath();
                bpm.lastModifiedTime = item.optLong("lastModifiedTime");
                photoModels.add(bpm);
            }

        }
        return photoModels;
    }

    public static class PhotoRequest extends BaseRequest {
        public String starttime;
        public String count;

        public PhotoRequest(String starttime, int count) {
            this.starttime = starttime;
            // A count of 0 is sent as "2147483647", the largest int, while 20 is sent as "20".
            if (count == 0) {
                this.count = Integer.MAX_VALUE + "";
            } else {
                this.count = count + "";
            }
        }
    }

}

/*
 * Fetches the box's recorded video list, enriches each entry from local databases and stores a
 * subset locally. getApiMethodName picks the courseware or the family endpoint from the request's
 * sourceType and passes it through Util.appendBoxAddress. praseJson parses items.list with Gson
 * into VideoCopysModel objects and stamps each with a formatted last-modified time. It then
 * applies renamed titles and local cover paths from SongsCacheDbHelper rows with the same uid, and
 * saves to VideoCopyDbHelper only the entries whose video file exists on disk. The listener
 * receives the full parsed list, whether each entry was saved or not.
 */
package com.calsavex.funmily.task.box;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.activity.dbhelper.SongsCacheDbHelper;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.model.song.SongImgCacheEntity;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * @功能描述 视频列表
 */
public class GetVideoListTask2 extends LoadMoreRefreshTask<VideoCopysModel> {
    public static final String TAG = "GetVideoListTask2";
    /**
     * Pattern "hh" is the 12-hour field and has no AM/PM marker, so 14:30 and 02:30 both format as
     * "02:30".
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");

    public String boxIp = null;

    public static class GetVideoListRequest2 extends LoadMoreRequest {
        public String deviceId;

        /**
         * A numeric string: "4" selects the courseware endpoint, and the parsed value is also the
         * key for the cached name and cover lookup.
         */
        public String sourceType;

        public GetVideoListRequest2(String deviceId, String sourceType) {
            this.deviceId = deviceId;
            this.sourceType = sourceType;
        }

    }

    public GetVideoListTask2(Context context, LoadMoreRequest request) {
        super(context, request);
    }

    public GetVideoListTask2(LoadMoreRefreshable refreshable, LoadMoreRequest request) {
        super(refreshable, request);
    }

    public GetVideoListTask2(Context context, LoadMoreRequest request,
                             OnTaskCompleteListener<ArrayList<VideoCopysModel>> onTaskCompleteListener) {
        super(context, request, onTaskCompleteListener);
    }

    public GetVideoListTask2(LoadMoreRefreshable refreshable, LoadMoreRequest request,
                             OnTaskCompleteListener<ArrayList<VideoCopysModel>> onTaskCompleteListener) {
        super(refreshable, request, onTaskCompleteListener);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected String getApiMethodName() {
        GetVideoListRequest2 params = null;
        if (request instanceof GetVideoListRequest2) {
            params = (GetVideoListRequest2) request;
        }
        // Integer.parseInt throws NumberFormatException for a non-numeric sourceType. For example,
        // "4" gives courseware/command/getVideoList and "0" gives family/command/getVideoList,
        // both passed through Util.appendBoxAddress.
        if (Integer.parseInt(params.sourceType) == 4) {
            return Util.appendBoxAddress("courseware/command/getVideoList");
        } else {
            return Util.appendBoxAddress("family/command/getVideoList");
        }
    }

    public void setBoxIp(String boxIp) {
        this.boxIp = boxIp;
    }

    @Override
    protected ArrayList<VideoCopysModel> praseJson(JSONObject json) throws Throwable {
        Log.i(TAG, json.toString());
        JSONObject item = json.optJSONObject("items");
        Gson gson = new Gson();

        // optString returns the "list" value as JSON text, which Gson then parses with a TypeToken
        // so the ArrayList element type is kept at runtime.
        String itemStr = item.optString("list");
        ArrayList<VideoCopysModel> swipeList = gson.fromJson(itemStr,
                new TypeToken<ArrayList<VideoCopysModel>>() {
                }.getType());

        // Gson returns null for empty input, for example when "list" is absent and optString
        // yields "". An empty list is then returned and no database work is done.
        if (swipeList == null) {
            return new ArrayList<VideoCopysModel>();
        }

        GetVideoListRequest2 params = null;
        if (request instanceof GetVideoListRequest2) {
            params = (GetVideoListRequest2) request;
        }

        // -1 means there is no usable source type; a null request or an unparseable string both
        // end here, and either one skips the cache lookup.
        int sourceType = -1;
        try {
            sourceType = Integer.parseInt(params == null ? "-1" : params instanceof GetVideoListRequest2 ? params.sourceType
                    : "-1");
        } catch (Exception e) {
            sourceType = -1;
        }

        Log.e(TAG, "praseJson: source type: " + sourceType);
        List<SongImgCacheEntity> list = null;
        if (sourceType != -1) {
            SongsCacheDbHelper songsCacheDbHelper = new SongsCacheDbHelper();
            // The cached rows for this source type are read once, before the loop, and the helper
            // is closed straight away.
            list = songsCacheDbHelper.queryBySourcetype(sourceType);
            songsCacheDbHelper.close();
        }

        List<VideoCopysModel> saveList = new ArrayList<VideoCopysModel>();
        for (VideoCopysModel model : swipeList) {
            VideoCopysModel.Time time = new VideoCopysModel.Time();
            // getLastModify is treated as epoch milliseconds by new Date(long).
            time.name = mDateFormat.format(new Date(model.getLastModify()));
            model.setStatus(time);

            if (list != null && list.size() > 0) {
                for (SongImgCacheEntity e : list) {
                    // Every matching cache row is applied in turn, so when several rows share a
                    // uid the last non-empty values win.
                    if (model.uid.equals(e.uid)) {
                        if (!TextUtils.isEmpty(e.revised_name)) {
                            model.title = e.revised_name;
                        }
                        if (!TextUtils.isEmpty(e.local_cover_path)) {
                            model.setCover(e.local_cover_path);
                            model.setVideoScreenShot(e.local_cover_path);
                        }
                    }
                }
            }

            File file = null;
            if (!TextUtils.isEmpty(model.getVideoPath())) {
                // Source type 0 resolves the file through the KTV save path and 1 through the PIP
                // save path. Any other type leaves file null, and that entry is never saved
                // locally.
                if (model.getSourceType() == 0) {
                    file = new File(Util.getKTVSavedFilePath(model.getVideoPath()));
                } else if (model.getSourceType() == 1) {
                    file = new File(Util.getPIPSavedFilePath(model.getVideoPath()));
                }
            }

            if (file != null && file.exists()) {
                saveList.add(model);
            }
        }

        VideoCopyDbHelper videoCopyDbHelper = new VideoCopyDbHelper();
        // One batch write after the loop. The saved subset leaves out entries with no local file,
        // while the returned swipeList still includes them.
        videoCopyDbHelper.saveOrUpdate(saveList, false);
        videoCopyDbHelper.close();

        return swipeList;
    }

}

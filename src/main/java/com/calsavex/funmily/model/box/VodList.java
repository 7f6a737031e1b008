/*
 * Represents one recorded song video parsed from JSON, and turns its stored relative paths,
 * duration and size into playable URLs and display text. getM4aPath builds on getVideoPath, which
 * reads the shared Constants.routerAddr each time it is called.
 */
package com.calsavex.funmily.model.box;

import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.format.Time;

import com.calsavex.funmily.abs.BaseDbModel;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.util.DateUtil;
import com.obtazo.library.util.StringUtil;

import org.json.JSONObject;

public class VodList extends BaseDbModel {

    private static final long serialVersionUID = -5472799014302437910L;
    public int source; // (1-本人，2-好友)
    public String lyricPath; // 歌词路径(需在前面加上个人/家庭box地址)
    public int hasLyric; // (1-有歌词，0-无歌词)
    public String videoPath; // 视频路径(需在前面加上个人/家庭box地址)
    public long videoTime; // 时长
    public int videoSize; // 长度
    public String songName; // 歌曲名称
    public String singerName; // 唱歌人名称
    public String playerId; // 唱歌人id
    public String headPath; // 唱歌人头像路径
    public String nickName; // 唱歌人昵称
    public String isDownload; // 1-是，2-否
    public int status;//0:还没有合成 1--已合成 -1 已经失败
    // 最后一次更新时间
    public long lastUpdateTime;

    public String filePath;

    public VodList(){

    }

    /**
     * The field is transient, so Java serialization skips it and it comes back false.
     */
    public transient boolean isSelected;

    public VodList(JSONObject jsonObject) {
        super(jsonObject);
        songName = jsonObject.optString("songName");
        status = jsonObject.optInt("status");
        isDownload = jsonObject.optString("isDownload");
        videoPath = jsonObject.optString("videoPath");
        // A missing videoTime gives 0, as does a missing lastUpdateTime below.
        videoTime = jsonObject.optLong("videoTime", 0);
        headPath = jsonObject.optString("headPath");
        nickName = StringUtil.ConvertNull(jsonObject.optString("nickName"));
        hasLyric = jsonObject.optInt("hasLyric");
        videoSize = jsonObject.optInt("videoSize");
        singerName = StringUtil.ConvertNull(jsonObject.optString("singerName"));
        playerId = jsonObject.optString("playerId");
        source = jsonObject.optInt("source");
        lyricPath = StringUtil.ConvertNull(jsonObject.optString("lyricPath"));
        lastUpdateTime = jsonObject.optLong("lastUpdateTime", 0);
    }

    private static final String KTV_BOX_VIDEO_HOST = "http://192.168.43.1:8080/";

    public String getVideoPath() {
        if (videoPath == null) {
            return null;
        }

        if (videoPath.startsWith("http")) {
            return videoPath;
        }

        if (!TextUtils.isEmpty(Constants.routerAddr)) {
            if (Constants.routerAddr.startsWith("http://")) {
                return Constants.routerAddr + videoPath;
            } else {
                return "http://" + Constants.routerAddr + videoPath;
            }

        } else {
            return KTV_BOX_VIDEO_HOST + videoPath;
        }
    }

    public String getM4aPath() {
        String videoUrl = getVideoPath();
        if (videoUrl != null && videoUrl.length() > 0) {
            // String.replace changes every ".mp4" in the URL, not only the extension. A null or
            // empty URL is returned as it is.
            videoUrl = videoUrl.replace(".mp4", ".m4a");
        }
        return videoUrl;
    }

    public String getLastModifyTime() {
        // Passes lastUpdateTime straight through, even the 0 left when it was missing.
        return DateUtil.getDate(lastUpdateTime);
    }

    public String getVideoTimeToDisplay() {
        // videoTime is treated as milliseconds from the epoch in UTC, so only the minutes and
        // seconds within the hour show. For example, 125000 gives 02分05秒, and 3725000 also gives
        // 02分05秒.
        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(videoTime);
        return time.format("%M分%S秒");
    }

    public String getVideoSizeToDisplay() {
        // Needs the application instance to format the byte count into a readable size.
        return Formatter.formatFileSize(MApplication.getInstance(), videoSize);
    }
}

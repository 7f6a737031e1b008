/*
 * Work (media item) record parsed from JSON in one of two layouts. The server layout reads every
 * field and turns a relative lyric path into a full URL under Constants.lrcurl. The local layout
 * reads filePath and duration into audioPath and playedTimes, and turns relative audio and lyric
 * paths into full URLs. Paths that already start with "http" are kept as they are.
 */
package com.calsavex.funmily.model;

import com.calsavex.funmily.common.Constants;
import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

/**
 * 作品Model
 *
 */
public class CompositionModel extends AbsModel {
    /**
     * 多媒体id
     */
    public String uid;
    /**
     * 歌曲名
     */
    public String songName;
    /**
     * 多媒体类型
     */
    public String mediaType;
    public String path;
    /**
     * 音视频地址
     */
    public String audioPath;
    /**
     * 歌词路径
     */
    public String lyricPath;
    /**
     * 视频总播放次数
     */
    public long playedTimes;
    /**
     * 视频封面地址
     */
    public String frontCover;
    /**
     * 昵称
     */
    public String nickName;
    /**
     * 头像地址
     */
    public String headPath;

    /**
     * 表类型
     */
    public int tableType;

    /**
     * UI selection flag; never read from JSON and false by default.
     */
    public boolean isSelected;

    public CompositionModel() {
        super();
    }

    public CompositionModel(JSONObject json) {
        super();
        uid = json.optString("uid");
        songName = json.optString("songName");
        mediaType = json.optString("mediaType");
        audioPath = json.optString("audioPath");
        path = json.optString("path");
        lyricPath = json.optString("lyricPath");
        playedTimes = json.optLong("playedTimes");
        frontCover = json.optString("frontCover");
        nickName = json.optString("nickName");
        headPath = json.optString("headPath");
        tableType = json.optInt("tableType");

        // optString never returns null, so isEmpty is safe here. For example "/lrc/a.lrc" loses
        // its slash and becomes lrcurl + "lrc/a.lrc", while "" stays empty.
        if (!lyricPath.isEmpty() && !lyricPath.startsWith("http")) {
            if (lyricPath.startsWith("/")) {
                lyricPath = lyricPath.substring(1); //去掉表头/
            }

            lyricPath = Constants.lrcurl + lyricPath;
        }
    }

    //解析以filePath和duration描述的数据
    public CompositionModel(JSONObject json, boolean fromLocal) {
        // This constructor leaves mediaType, path, frontCover, nickName and headPath null and
        // tableType 0.
        uid = json.optString("uid");
        songName = json.optString("songName");
        audioPath = json.optString("filePath");
        lyricPath = json.optString("lyricPath");
        // The duration value is stored in playedTimes, so in this layout that field holds a
        // duration, not a play count.
        playedTimes = json.optLong("duration");

        if (!audioPath.isEmpty() && !audioPath.startsWith("http")) {
            // The leading slash is dropped only when mp3url already ends in "/". With base "x/"
            // and "/a.mp3" the result is "x/a.mp3"; with base "x" it is "x/a.mp3" as well.
            if (audioPath.startsWith("/") && Constants.mp3url.endsWith("/")) {
                audioPath = audioPath.substring(1); //去掉表头/
            }

            audioPath = Constants.mp3url + audioPath;
        }

        if (!lyricPath.isEmpty() && !lyricPath.startsWith("http")) {
            // Unlike the audio path, the lyric path loses its leading slash whatever lrcurl ends
            // with.
            if (lyricPath.startsWith("/")) {
                lyricPath = lyricPath.substring(1); //去掉表头/
            }
            lyricPath = Constants.lrcurl + lyricPath;
        }
    }

}

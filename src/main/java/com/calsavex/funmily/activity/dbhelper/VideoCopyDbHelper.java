/*
 * Lists saved video copies from video_copy by sourceType code and decorates them with data from
 * SongsCacheDbHelper. Each decorated query fetches the videos and the cache rows of a matching
 * code. reviseName then copies a revised title and a local cover path onto each video with the
 * same uid, and the list order is reversed. The queries for codes 0 and 1 together and for course
 * exercises (code 1000) return rows as stored, with no correction or reversal.
 */
package com.calsavex.funmily.activity.dbhelper;

import android.text.TextUtils;

import com.calsavex.funmily.model.song.SongImgCacheEntity;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.obtazo.library.abs.AbsDbHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCopyDbHelper extends AbsDbHelper<VideoCopysModel> {
    /**
     * 获取所有的拍视频歌曲
     * @return
     */
    public List<VideoCopysModel> querySightVideo(){
        Map<String,Object> where = new HashMap<String,Object>();
        where.put("sourceType","2");
        List<VideoCopysModel> qy = query(where);
        SongsCacheDbHelper cacheDbHelper = new SongsCacheDbHelper();
        List<SongImgCacheEntity> pipCache = cacheDbHelper.querySight();
        // The cache helper is closed right after its read, since only the returned list is used
        // afterwards.
        cacheDbHelper.close();
        reviseName(qy,pipCache);
        // Reversal flips whatever order query returned; for example, rows A, B, C come back as C,
        // B, A.
        Collections.reverse(qy);
        return qy;
    }

    /**
     * 显示校正名称
     * @param qy
     * @param pipCache
     */
    public static void reviseName(List<VideoCopysModel> qy,List<SongImgCacheEntity> pipCache){
        // Nothing changes when either list is null or empty.
        if(qy != null && pipCache != null && qy.size() > 0 &&pipCache.size() > 0){
            for(VideoCopysModel copysModel : qy){
                for(SongImgCacheEntity songCache : pipCache){
                    // Only the first cache row with an equal uid is applied before the inner loop
                    // breaks; a video with no match keeps its title and cover.
                    if(copysModel.uid.equals(songCache.uid)){
                        // Empty revised values are ignored, so a blank cache field never clears
                        // existing data.
                        if(!TextUtils.isEmpty(songCache.revised_name)){
                            copysModel.title = songCache.revised_name;
                        }
                        if(!TextUtils.isEmpty(songCache.local_cover_path)){
                            // The same local path becomes both the cover and the video screenshot.
                            copysModel.setCover(songCache.local_cover_path);
                            copysModel.setVideoScreenShot(songCache.local_cover_path);
                        }
                        break;
                    }
                }
            }
        }
    }

    public List<VideoCopysModel> queryKtvVideo(){
        Map<String,Object> where = new HashMap<String,Object>();
        where.put("sourceType","0");
        List<VideoCopysModel> qy = query(where);
        SongsCacheDbHelper cacheDbHelper = new SongsCacheDbHelper();
        List<SongImgCacheEntity> pipCache = cacheDbHelper.queryKtv();
        cacheDbHelper.close();
        reviseName(qy,pipCache);
        Collections.reverse(qy);
        return qy;
    }

    /**
     * 获取画中画
     * @return
     */
    public List<VideoCopysModel> queryPIPVideo(){
        Map<String,Object> where = new HashMap<String,Object>();
        where.put("sourceType","1");
        List<VideoCopysModel> qy = query(where);
        SongsCacheDbHelper cacheDbHelper = new SongsCacheDbHelper();
        List<SongImgCacheEntity> pipCache = cacheDbHelper.queryPip();
        cacheDbHelper.close();
        reviseName(qy,pipCache);
        Collections.reverse(qy);
        return qy;
    }

    /**
     * 获取视频通话
     * @return
     */
    public List<VideoCopysModel> queryVideoCall(){
        Map<String,Object> where = new HashMap<String,Object>();
        where.put("sourceType","3");
        List<VideoCopysModel> qy = query(where);
        SongsCacheDbHelper cacheDbHelper = new SongsCacheDbHelper();
        List<SongImgCacheEntity> pipCache = cacheDbHelper.queryVideoCall();
        cacheDbHelper.close();
        reviseName(qy,pipCache);
        Collections.reverse(qy);
        return qy;
    }

    /**
     * 获取课程
     * @return
     */
    public List<VideoCopysModel> queryCourse(){
        Map<String,Object> where = new HashMap<String,Object>();
        where.put("sourceType","4");
        List<VideoCopysModel> qy = query(where);
        SongsCacheDbHelper cacheDbHelper = new SongsCacheDbHelper();
        // Course videos (code 4) take their names and covers from the code 3 cache rows that
        // queryVideoCall reads.
        List<SongImgCacheEntity> pipCache = cacheDbHelper.queryVideoCall();
        cacheDbHelper.close();
        reviseName(qy,pipCache);
        Collections.reverse(qy);
        return qy;
    }

    public List<VideoCopysModel> queryKtvAndPip(){
        Map<String,Object> where = new HashMap<String,Object>();
        where.put("sourceType",new Object[]{"0","1"});
        List<VideoCopysModel> qy = query(where);

        return qy;
    }

    /**
     * 获取对应课程的录制练习视频
     *
     * @param courseWareId 课程ID
     * @return 练习视频
     */
    public List<VideoCopysModel> queryExerciseWithCourseId(String courseWareId) {
        Map<String,Object> where = new HashMap<String,Object>();
        where.put("sourceType","1000");
        where.put("courseWareId",courseWareId);
        List<VideoCopysModel> qy = query(where);

        return qy;

    }

    public int deleteCourseWareWithCourseId(String courseWareId) {
        Map<String,Object> where = new HashMap<String,Object>();
        where.put("sourceType","1000");
        where.put("courseWareId",courseWareId);
        int qy = delete(where);

        return qy;

    }

    @Override
    protected String getTabName() {
        return "video_copy";
    }
}

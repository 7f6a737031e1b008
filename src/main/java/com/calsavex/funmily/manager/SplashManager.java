/*
 * Supplies splash-screen data and keeps the record read from the local database in a static cache.
 * Whenever the cache is empty, a lookup reads the database and also starts a network fetch for
 * fresh data. A successful fetch is saved to the database only when no record is stored or the
 * version differs. The fresh data is therefore read on a later empty-cache lookup, not merged into
 * the cached model. Fetch cancel and failure are only logged.
 */
package com.calsavex.funmily.manager;

import android.content.Context;
import android.util.Log;

import com.calsavex.funmily.activity.dbhelper.SplashInfoDbHelper;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.model.SplashInfoModel;
import com.calsavex.funmily.task.GetSplashInfoTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

/**
 * 启动管理类
 */
public final class SplashManager {
    private static final String TAG = "SplashManager";

    /**
     * Process-wide cache; once set it is returned on every call, and later downloads never replace
     * it.
     */
    private static SplashInfoModel model;

    /**
     * 获取本地的启动数据的接口
     */
    public static SplashInfoModel getLocalSplashInfoModel(Context context) {

        if (model != null) {
            return model;
        }

        SplashInfoDbHelper dbhelper = new SplashInfoDbHelper();
        // The stored record is read first, and the fetch then starts whether or not a record was
        // found.
        model = dbhelper.searchOne();
        startGetSplashInfoTask(context);
        // Returns null when nothing is stored yet; callers must handle null, and the next call
        // repeats the read and the fetch.
        if (model != null) return model;

        return null;
    }

    /**
     * 启动获取启动信息
     * @param context
     */
    public static void startGetSplashInfoTask(Context context) {
        // The task is built with the application instance, not the context argument, so it does
        // not depend on a short-lived screen.
        GetSplashInfoTask task = new GetSplashInfoTask(MApplication.getInstance(), new GetSplashInfoTask.GetGuidePageInfoRequest(0), new OnTaskCompleteListener<SplashInfoModel>() {
            @Override
            public void onTaskComplete(SplashInfoModel result) {
                Log.d(TAG, "onTaskComplete: result" + result.toString());
                SplashInfoDbHelper dbHelper = new SplashInfoDbHelper();
                SplashInfoModel splashInfoModel =  dbHelper.searchOne();
                // Only the version number decides whether to save. Stored version 3 and server
                // version 4 gives a save; equal versions skip the save even if other fields
                // changed.
                if(splashInfoModel==null || splashInfoModel.version != result.version){//没有数据，或新版本接口版本号不同
                    dbHelper.saveOrUpdateSplashInfo(result,true);
                }
            }

            @Override
            public void onTaskLoadMoreComplete(SplashInfoModel result) {
                Log.d(TAG, "onTaskLoadMoreComplete: result=>" + result.toString());
            }

            @Override
            public void onTaskCancel() {
                Log.d(TAG, "onTaskCancel: cancel");
            }

            @Override
            public void onTaskFailed(String errorStr, int errorCode) {
                Log.d(TAG, "onTaskFailed: error：" + errorStr.toString());
            }
        });
        task.start();
    }

    /**
     * 启动引导页面的回调接口
     */
    public interface OnGetSplashInfoListener {
        public void onGetGuideInfo(SplashInfoModel result);
        public void onGetGuideInfoFailed(String errorStr, int errorCode);
    }
}

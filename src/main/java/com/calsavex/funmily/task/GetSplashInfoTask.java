/*
 * Fetches the launch splash-screen info and builds a SplashInfoModel from the "items" object in
 * the response. The nested request type carries a resolution type for the call.
 */
package com.calsavex.funmily.task;

import android.content.Context;
import android.util.Log;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.model.SplashInfoModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 获取启动图信息
 */
public class GetSplashInfoTask extends BaseTask<SplashInfoModel> {

    private static final String TAG = "GetSplashInfoTask";

    public GetSplashInfoTask(Context context, BaseRequest request, OnTaskCompleteListener<SplashInfoModel> mListener) {
        super(context, request, mListener);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected String getApiMethodName() {
        return "splash/splashScreenHandler/getSplashScreenInfo";
    }

    @Override
    protected SplashInfoModel praseJson(JSONObject jsonObject) throws Throwable {
        // The whole response is logged at debug level under TAG.
        Log.d(TAG, "praseJson: " + jsonObject.toString());
        // optJSONObject returns null when "items" is absent or is not an object, and that null
        // goes straight to the SplashInfoModel constructor.
        JSONObject items = jsonObject.optJSONObject("items");
        SplashInfoModel result = new SplashInfoModel(items);
        return result;
    }

    public static class GetGuidePageInfoRequest extends BaseRequest{

        /**
         * 尺寸类型
         */
        public int resolutionType;

        public GetGuidePageInfoRequest(int resolutionType){
            this.resolutionType = resolutionType;
        }
    }
}

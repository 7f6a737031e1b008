/*
 * Asks the server for a verification code. The request's messageType is chosen from a
 * RegisterType, and the inline note says different types send text messages with different
 * content. The reply is not read, so a parsed response always gives true.
 */
package com.calsavex.funmily.task.userHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetMobileSignCodeTask extends BaseTask<Boolean> {
    public GetMobileSignCodeTask(Context context, GetMobileSignCodeRequest request,
                                 OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject result) throws Throwable {
        return true;
    }

    @Override
    protected String getApiMethodName() {
        return "login/userHandler/getMobileSignCode";
    }

    public final static class GetMobileSignCodeRequest extends BaseRequest {
        public String accountName;
        /**
         * Stays at the int default of 0 for register, because that case assigns nothing.
         */
        public int messageType;  // 不同的类型会发送不同内容的短消息

        public GetMobileSignCodeRequest(String accountName, RegisterType type) {
            this.accountName = accountName;
            // Example: resetPassword or updatePassword gives 2, each of the three bind cases gives
            // 4, and register keeps 0. A null type throws NullPointerException at the switch.
            switch (type) {
                case register:
                    break;
                case resetPassword:
                case updatePassword:
                    this.messageType = 2;
                    break;
                case bindMobile:
                case bindMobileInSetting:
                case reBindMobile:
                    this.messageType = 4;
                    break;
                // Every current constant has its own case, so only a constant added later would
                // land here, and it would keep messageType at 0.
                default:
                    break;
            }
        }
    }

    /**
     * The switch above uses the constants by name, so their declaration order has no effect on
     * messageType.
     */
    public static enum RegisterType {
        // 注册
        register,
        // 重置密码
        resetPassword,
        // 绑定手机号码
        bindMobile,
        // 修改密码
        updatePassword,
        // 设置页面绑定手机号码
        bindMobileInSetting,
        // 更换绑定的手机号
        reBindMobile
    }
}

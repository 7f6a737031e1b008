/*
 * Wraps android.util.Log so error, debug and info messages are written only while allowLog()
 * holds, and any exception from the logging call is printed instead of thrown.
 */
package com.calsavex.funmily.activity.util;

import android.util.Log;

import com.calsavex.funmily.common.Constants;

public class LogUtil {

    public  static boolean needLog = true;

    public static void e(String msg){
        e("Funmily",msg);
    }

    public static void e(String tag, String msg) {
        if (allowLog()) {
            try {
                Log.e(tag, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void d(String tag,String msg){
        if(allowLog()){
            try {
                Log.d(tag,msg);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean  allowLog(){
        // Logging is on when Constants.v is zero or more or when needLog is true; because needLog
        // starts true, messages are written until it is cleared and v is negative.
        return Constants.v >= 0 || needLog;
    }

    public static void i(String tag, String msg) {
        if (allowLog()) {
            try {
                Log.i(tag, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

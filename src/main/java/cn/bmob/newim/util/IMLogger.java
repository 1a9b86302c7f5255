/*
 * Static wrappers around android.util.Log that write every message under the one tag BmobIM.
 */
package cn.bmob.newim.util;

import android.util.Log;

import org.json.JSONObject;

/**
 * 日志输出
 */
public class IMLogger {

    private static final String TAG = "BmobIM";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        // String.valueOf turns a null message into the text "null", while the stack trace is still
        // logged.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /** 格式化输出JSON，无法解析时原样输出 */
    public static void json(String json) {
        try {
            // Indents nested objects by two spaces. A JSON array, null or malformed text throws
            // and is logged unchanged below.
            Log.i(TAG, new JSONObject(json).toString(2));
        } catch (Exception e) {
            Log.i(TAG, String.valueOf(json));
        }
    }
}

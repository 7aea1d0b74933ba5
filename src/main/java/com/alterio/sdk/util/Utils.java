package com.alterio.sdk.util;

import android.util.Log;

public class Utils {

    /**
     * Verbose，输出的信息为意义最细微的Log信息
     */
    public static void showLogV(Boolean isDebug, String msg) {
        // isDebug is unboxed here, so a null throws NullPointerException. All levels log under the
        // tag "alterio".
        if (isDebug) {
            Log.v("alterio", msg);
        }
    }

    /**
     * Debug,学习信息Log信息
     */
    public static void showLogD(Boolean isDebug, String msg) {
        if (isDebug) {
            Log.d("alterio", msg);
        }
    }

    /**
     * Error,可恢复的出错Log信息
     */
    public static void showLogE(Boolean isDebug, String msg) {
        if (isDebug) {
            Log.e("alterio", msg);
        }
    }

    /**
     * Info,消息Log信息
     */
    public static void showLogI(Boolean isDebug, String msg) {
        if (isDebug) {
            Log.i("alterio", msg);
        }
    }
}

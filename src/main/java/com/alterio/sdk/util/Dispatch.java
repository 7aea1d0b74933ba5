/*
 * Runs each CallBack on a new thread of its own, without pooling.
 */
package com.alterio.sdk.util;

public class Dispatch {

    /**
     * 在后台线程执行
     */
    public static void async(CallBack callBack) {
        new Thread(callBack).start();
    }
}

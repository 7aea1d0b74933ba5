package com.alterio.sdk.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Work for Dispatch.async; dispatchMain hands its result back to the main thread.
 */
public abstract class CallBack implements Runnable {

    public void dispatchMain(final MainCallBack mainCallBack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mainCallBack.callBack();
            }
        });
    }
}

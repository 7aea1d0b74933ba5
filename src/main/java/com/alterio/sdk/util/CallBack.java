package com.alterio.sdk.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Work for dispath.async; dispath_main hands its result back to the main thread.
 */
public abstract class CallBack implements Runnable {

    public void dispath_main(final MainCallBack mainCallBack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mainCallBack.callBack();
            }
        });
    }
}

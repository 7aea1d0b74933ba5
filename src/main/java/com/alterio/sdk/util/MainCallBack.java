/*
 * Work that CallBack.dispatchMain posts to the main thread.
 */
package com.alterio.sdk.util;

public interface MainCallBack {
    void callBack();
}

/*
 * One no-argument notification, onPageFinished, with no return value.
 */
package com.alterio.sdk.util;

public interface PageFinishListener {
    void onPageFinished();
}

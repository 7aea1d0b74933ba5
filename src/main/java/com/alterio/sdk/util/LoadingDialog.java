/*
 * Shows one shared, non-cancelable loading dialog with a rotating image. show builds the dialog on
 * first use, displays it and posts a delayed message, and the handler then closes the dialog if it
 * is still up after ten seconds. hideLoading dismisses it and clears the shared reference, so the
 * next show rebuilds it from the context it is given.
 */
package com.alterio.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 旋转的效果
 */
public class LoadingDialog {

    /***
     * dialog加载最大耗时，时间设定后dialog超过设定时间仍在存则自动销毁
     * ****/
    private final static int DIALOG_MAX_DURATION = 10000;
    /**
     * Null means no dialog exists; show sets it and hideLoading clears it.
     */
    private static Dialog m_dialog;
    private static long startTimestamp;

    /**
     * Only the latest show times out. A delayed message from an earlier show may arrive after a
     * re-show, but it finds startTimestamp reset and too little time elapsed.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            long now = System.currentTimeMillis();
            // Example: show at 0 ms, hide, then show again at 4000 ms. The first message runs at
            // 10000 ms, sees 6000 ms elapsed and leaves the dialog open; the second runs at 14000
            // ms, sees 10000 ms and closes it.
            long longTime = now - startTimestamp;
            if (m_dialog != null && m_dialog.isShowing() && longTime >= DIALOG_MAX_DURATION) {
                // Dropping it makes the next show build a fresh one for its own screen.
                hideLoading();
            }
        }
    };

    public static void show(Context context) {
        if (m_dialog == null) {
            m_dialog = createDialog(context);
        }
        try {
            // An already visible dialog keeps its original timestamp and posts no new timeout.
            if (!m_dialog.isShowing()) {
                m_dialog.show();
                startTimestamp = System.currentTimeMillis();
                mHandler.sendMessageDelayed(new Message(), DIALOG_MAX_DURATION);
            }
        } catch (Exception e) {
            // If showing fails, the dialog is discarded so a later call can rebuild it.
            hideLoading();
        }

    }

    public static void hideLoading() {
        if (m_dialog != null) {
            m_dialog.dismiss();
            m_dialog = null;
        }
    }

    private static Dialog createDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(ResourceUtil.getLayoutId(context, "ddl_loading"), null);// 得到加载view
        RelativeLayout layout = v.findViewById(ResourceUtil.getId(context, "ddl_loading_layout"));// 加载布局
        ImageView iv = v.findViewById(ResourceUtil.getId(context, "ddl_loading_img"));
        Animation rotateAnimation = AnimationUtils.loadAnimation(context, ResourceUtil.getAnimId(context, "loading_animation"));
        // 使用ImageView显示动画
        Dialog loadingDialog = new Dialog(context, ResourceUtil.getStyleId(context, "loading_dialog"));
        // The back key cannot close it, so only hideLoading or the timeout can.
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        iv.startAnimation(rotateAnimation);
        return loadingDialog;
    }
}

/*
 * Shows a text banner over the game's activity and hides it again after SHOW_DURATION.
 * startAnimation attaches the view to the activity's content on the first call only, makes it
 * visible and re-arms a single hide timer.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alterio.sdk.util.ResourceUtil;

/**
 * The welcome banner shown over the game's activity after a login; it hides itself again after a
 * few seconds.
 */
public class WelcomeView extends TextView {
	private static final long SHOW_DURATION = 3000;

	/**
	 * One shared Runnable, so removeCallbacks can cancel a hide that is already pending.
	 */
	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			setVisibility(GONE);
		}
	};

	public WelcomeView(Context context) {
		super(context);
		setBackgroundColor(0xDD1565C0);
		setTextColor(Color.WHITE);
		setPadding(24, 16, 24, 16);
	}

	public void setPlayerName(String name) {
		setText(getContext().getString(ResourceUtil.getStringId(getContext(), "ddl_welcome"), name));
	}

	public void startAnimation() {
		// The context must be an Activity. A second call finds a parent and skips the add.
		if (getParent() == null) {
			((Activity) getContext()).addContentView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		}
		setVisibility(VISIBLE);
		// Calling again 2 s after the first call keeps the banner up a full 3000 ms from the
		// second call.
		removeCallbacks(hide);
		postDelayed(hide, SHOW_DURATION);
	}
}

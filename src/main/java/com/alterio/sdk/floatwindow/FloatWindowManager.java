/*
 * Builds a floating button with a vertical item menu under it and attaches them to an activity's
 * content on the first show. Items added with addMenu appear in the order they were added. Tapping
 * the button toggles the menu. dismiss hides both the menu and the window but leaves them
 * attached, so a later show only makes them visible again.
 */
package com.alterio.sdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterio.sdk.util.ResourceUtil;

/**
 * A small floating button over the game's activity. A tap opens or closes the list of the items
 * added, in the order they were added.
 */
public class FloatWindowManager {
	private final Activity activity;
	private final LinearLayout window;
	private final LinearLayout menu;

	public FloatWindowManager(Context context) {
		// The context must be an Activity, or this cast throws.
		activity = (Activity) context;
		window = new LinearLayout(context);
		window.setOrientation(LinearLayout.VERTICAL);
		menu = new LinearLayout(context);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.setBackgroundColor(0xCC333333);
		// Starts closed; only the button's click opens it.
		menu.setVisibility(View.GONE);
		Button button = new Button(context);
		// The button text is a string resource looked up by name in the host package.
		button.setText(ResourceUtil.getStringId(context, "ddl_float_menu"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle: VISIBLE becomes GONE, and GONE or INVISIBLE becomes VISIBLE.
				menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		window.addView(button);
		window.addView(menu);
	}

	public void addMenu(String title, int iconId, View.OnClickListener listener) {
		TextView item = new TextView(activity);
		item.setText(title);
		item.setTextColor(Color.WHITE);
		item.setPadding(16, 16, 16, 16);
		// The icon is drawn left of the title; an id of 0 draws no icon.
		item.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		item.setOnClickListener(listener);
		menu.addView(item);
	}

	public void show() {
		// Attached at most once; calling show again only changes visibility.
		if (window.getParent() == null) {
			activity.addContentView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
		}
		window.setVisibility(View.VISIBLE);
	}

	public void dismiss() {
		// Closing the menu here means the next show starts with only the button.
		menu.setVisibility(View.GONE);
		window.setVisibility(View.GONE);
	}
}

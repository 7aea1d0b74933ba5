/*
 * Checks what the SDK does on its own: init with the floating menu and tracking, Facebook share
 * and invite, sandbox servers, pay before init, and onDestory.
 */
package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alterio.sdk.data.UserInfo;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.widget.AppInviteDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The SDK's own jobs: init with its floating menu, Facebook share and invite, sandbox, onDestory. */
public class AlteRioSDKTest extends SdkTestCase {

	@Test
	public void initBuildsTheMenuAndStartsTracking() {
		assertTrue(logs("Kochava").contains("event sdk_init true"));
		AlteRioSDK.getFloatWindowManager().show();
		View content = game.findViewById(android.R.id.content);
		find(content, Button.class, "Menu").performClick();
		TextView hide = (TextView) find(content, TextView.class, "Hide");
		assertTrue(find(content, TextView.class, "Account").isShown());
		hide.performClick();
		// The Hide item toasts and closes the menu.
		assertEquals("The menu is hidden until the next login.", ShadowToast.getTextOfLatestToast());
		assertTrue(!hide.isShown());
	}

	@Test
	public void facebookShareHandsThePhotoOn() throws Exception {
		File png = File.createTempFile("share", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {};
		// An empty path, then a null callback: neither call may reach Facebook.
		AlteRioSDK.facebookShare(game, "", callback);
		AlteRioSDK.facebookShare(game, png.getPath(), null);
		// Dropping the init lines leaves only share calls, which must be none so far.
		assertEquals("", logs("Facebook").replaceAll("sdkInitialize.*\n", ""));
		AlteRioSDK.facebookShare(game, png.getPath(), callback);
		// 12x8 is the size of the bitmap written above.
		assertTrue(logs("Facebook").contains("share photo 12x8"));
	}

	@Test
	public void facebookInviteHandsTheLinkOn() {
		AlteRioSDK.facebookInvite(game, "https://game.example/app", "https://game.example/i.png",
				new FacebookCallback<AppInviteDialog.Result>() {});
		assertTrue(logs("Facebook").contains("invite link https://game.example/app, image https://game.example/i.png"));
	}

	@Test
	public void sandboxUsesTheSandboxServers() throws Exception {
		AlteRioSDK.setSandbox(true);
		AlteRioSDK.login(player);
		UserSystemActivity page = started(UserSystemActivity.class);
		// Sandbox mode swaps the account API base the page receives.
		assertEquals("http://127.0.0.1:18765/sandbox/api/", page.getIntent().getStringExtra("apiUrl"));
		assertEquals("Sandbox environment", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payBeforeInitCrashesNothing() throws Exception {
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Catches an exception on any thread, including pay's background work, that would
		// otherwise crash the run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			noSdk();
			AlteRioSDK.pay(new UserInfo(), "s1", "a1", "extra");
			AlteRioSDK.setSandbox(true);
			AlteRioSDK.pay(new UserInfo(), "s1", "a1", "extra");
			// Gives any background thread time to fail before checking.
			Thread.sleep(300);
			assertNull(crash[0]);
		} finally {
			// Restored so later tests keep the default handler.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void onDestoryDismissesTheMenu() throws Exception {
		registered("dora");
		View menu = find(game.findViewById(android.R.id.content), Button.class, "Menu");
		assertTrue(menu.isShown());
		// The SDK's method is spelled onDestory; it must hide the menu.
		AlteRioSDK.onDestory();
		assertTrue(!menu.isShown());
	}
}

package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alterio.sdk.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The page bridge and the auto-login rules that the account jobs rest on. */
public class BridgeTest extends SdkTestCase {

	@Test
	public void callsRunAtOnceAndThePageIsAnsweredWhenItHasLoaded() throws Exception {
		AlteRioSDK.login(player);
		UserSystemActivity page = started(UserSystemActivity.class);
		WebView web = webView(page);
		bridge(page, "ddl://saveValue?key=autoLoginChecked&value=unchecked");
		bridge(page, "http://ddl//showToast?msg=hello%20there");
		assertEquals("hello there", ShadowToast.getTextOfLatestToast());
		assertEquals("unchecked", SharedPreferencesUtil.getValue(page, "autoLoginChecked", null));
		// Still the page's own URL, because no answer is sent before the load finishes.
		assertEquals("file:///android_asset/www/ddlUserManager.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// Once loaded, the page is answered with destoryInvokeFrame naming the call; showToast is
		// the last one.
		assertEquals("javascript:destoryInvokeFrame('showToast')", shadowOf(web).getLastLoadedUrl());
		bridge(page, "ddl://close");
		// After the load, an answer is sent at once.
		assertEquals("javascript:destoryInvokeFrame('close')", shadowOf(web).getLastLoadedUrl());
		assertTrue(page.isFinishing());
	}

	@Test
	public void aValueKeepsItsEqualsSignsAndABadEscapeCrashesNothing() throws Exception {
		AlteRioSDK.login(player);
		UserSystemActivity page = started(UserSystemActivity.class);
		// Only the first '=' splits name from value, so "a%3Db==" becomes "a=b==".
		bridge(page, "ddl://saveValue?key=padded&value=a%3Db==");
		assertEquals("a=b==", SharedPreferencesUtil.getValue(page, "padded", null));
		// "100%" is an invalid escape: nothing is saved and nothing throws.
		bridge(page, "ddl://saveValue?key=rate&value=100%");
		assertNull(SharedPreferencesUtil.getValue(page, "rate", null));
	}

	@Test
	public void aRefusedAutoLoginOpensTheLoginPage() throws Exception {
		SharedPreferencesUtil.saveValue(game, "username", "nobody");
		// A stored account the server refuses: login must open the page and hand over no user.
		SharedPreferencesUtil.saveValue(game, "pwMD5", "0123");
		SharedPreferencesUtil.saveValue(game, "sign", "stale");
		SharedPreferencesUtil.saveValue(game, "ChangedPassword", "1");
		AlteRioSDK.login(player);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		started(UserSystemActivity.class);
		assertNull(player.user);
	}
}

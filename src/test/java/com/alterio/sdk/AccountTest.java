/*
 * Drives the account flows as a game and a player would, using helpers inherited from SdkTestCase
 * against the local test servers.
 */
package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.UtilMD5;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login, register, auto-login, account centre, switch account and logout, as a game and a player do them. */
public class AccountTest extends SdkTestCase {

	/**
	 * A registration should log the player in, call the register callback and show both the
	 * floating menu and the banner.
	 */
	@Test
	public void registerLogsInShowsTheMenuAndTheBanner() throws Exception {
		UserInfo[] registered = new UserInfo[1];
		AlteRioSDK.setLoginRegisterCallback(userInfo -> registered[0] = userInfo);
		UserInfo alice = registered("alice");
		assertEquals("alice", alice.getUserName());
		assertTrue(alice.getUserId().length() > 0);
		assertEquals("0", alice.getBindType());
		// UserInfo has no equals, so this checks that the callback got the very object that was
		// returned.
		assertEquals(alice, registered[0]);
		View content = game.findViewById(android.R.id.content);
		assertTrue(find(content, Button.class, "Menu").isShown());
		assertTrue(find(content, WelcomeView.class, "Welcome, alice").isShown());
	}

	@Test
	public void theNextLoginIsAutomatic() throws Exception {
		String userId = registered("bob").getUserId();
		// Cleared so that waitFor sees the second login, not the first.
		player.user = null;
		AlteRioSDK.login(player);
		waitFor(() -> player.user != null);
		assertEquals(userId, player.user.getUserId());
		// No started activity means the saved account logged in without opening the page.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void autoLoginUncheckedOpensThePage() throws Exception {
		AlteRioSDK.login(player);
		UserSystemActivity page = started(UserSystemActivity.class);
		// "unchecked" turns auto-login off, so the second login call opens the page again.
		bridge(page, "ddl://saveValue?key=autoLoginChecked&value=unchecked");
		bridge(page, "ddl://register?UserName=carl&Password=secret1");
		waitFor(() -> player.user != null);
		AlteRioSDK.login(player);
		started(UserSystemActivity.class);
	}

	@Test
	public void aWrongPasswordFails() throws Exception {
		registered("erin");
		AlteRioSDK.logout();
		// With "sign" removed after logout, login opens the page instead of logging in
		// automatically.
		SharedPreferencesUtil.removeValue(game, "sign");
		AlteRioSDK.login(player);
		UserSystemActivity page = started(UserSystemActivity.class);
		bridge(page, "ddl://login?UserName=erin&Password=wrong");
		waitFor(() -> player.failures == 1);
		// The toast carries the server's "Message" text.
		assertEquals("Wrong account name or password.", ShadowToast.getTextOfLatestToast());
		// A failed login leaves the page open for another try.
		assertFalse(page.isFinishing());
	}

	@Test
	public void anEmptyFieldSendsNothing() throws Exception {
		AlteRioSDK.login(player);
		bridge(started(UserSystemActivity.class), "ddl://login?UserName=&Password=secret1");
		assertEquals("Please enter your account name and password.", ShadowToast.getTextOfLatestToast());
		// The pause lets a request thread, had one started, answer before the counts are checked.
		Thread.sleep(200);
		waitFor(() -> true);
		assertEquals(0, player.failures);
		assertNull(player.user);
	}

	@Test
	public void theAccountItemShowsTheUser() throws Exception {
		registered("fay");
		View content = game.findViewById(android.R.id.content);
		find(content, Button.class, "Menu").performClick();
		find(content, TextView.class, "Account").performClick();
		UserSystemActivity page = started(UserSystemActivity.class);
		WebView web = webView(page);
		// Finishing the load lets the queued showUserInfo call reach the page.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/www/ddlUserManager.html");
		assertEquals("javascript:showUserInfo('fay')", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void switchAccountLogsTheOldUserOutFirst() throws Exception {
		registered("gus");
		// Clicking the banner opens the account page, where a registration replaces gus.
		find(game.findViewById(android.R.id.content), WelcomeView.class, "Welcome, gus").performClick();
		UserSystemActivity page = started(UserSystemActivity.class);
		bridge(page, "ddl://register?UserName=hal&Password=secret2");
		waitFor(() -> player.user != null && "hal".equals(player.user.getUserName()));
		// Exactly one logout, from onAnswer's switch branch, before hal is stored.
		assertEquals(1, player.logouts);
		assertEquals("hal", player.user.getUserName());
		// The saved account is hal's, so the next auto-login uses it.
		assertEquals("hal", SharedPreferencesUtil.getValue(game, "username", ""));
		assertTrue(page.isFinishing());
	}

	@Test
	public void thePageLogsOut() throws Exception {
		registered("ivy");
		// Brings the banner back so that it can be clicked.
		AlteRioSDK.getInstance().popupWelcomeView();
		find(game.findViewById(android.R.id.content), WelcomeView.class, "Welcome, ivy").performClick();
		UserSystemActivity page = started(UserSystemActivity.class);
		bridge(page, "ddl://logout");
		assertEquals(1, player.logouts);
		assertNull(AlteRioSDK.getInstance().getUserInfo());
		// Logging out also hides the floating menu.
		assertFalse(find(game.findViewById(android.R.id.content), Button.class, "Menu").isShown());
		assertTrue(page.isFinishing());
	}

	@Test
	public void initMovesAnOldAccount() throws Exception {
		SharedPreferencesUtil.saveValue(game, "userName", "old");
		SharedPreferencesUtil.saveValue(game, "password", "plain");
		// init moves the plain-text keys, so the password arrives hashed under "pwMD5" and the old
		// key is gone.
		AlteRioSDK.init(game, "app1", "key1", "kochava1");
		assertEquals("old", SharedPreferencesUtil.getValue(game, "username", ""));
		assertEquals(UtilMD5.getMD5("plain"), SharedPreferencesUtil.getValue(game, "pwMD5", ""));
		assertNull(SharedPreferencesUtil.getValue(game, "password", null));
	}
}

package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alterio.sdk.data.UserInfo;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the servers' stand-in, gives each test a fresh game activity and a fresh SDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	static GameServer server;
	Activity game;
	Player player = new Player();

	/** The game's LoginCallback: keeps what the SDK tells it. */
	static class Player implements LoginCallback {
		UserInfo user;
		int failures;
		int logouts;

		public void loginSuccess(UserInfo userInfo) {
			user = userInfo;
		}

		public void loginFailed() {
			failures++;
		}

		public void logout() {
			logouts++;
			user = null;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.start("http://127.0.0.1:18765/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Drops the SDK's instance, as before the game's first call. */
	static void noSdk() throws Exception {
		Field sdk = AlteRioSDK.class.getDeclaredField("sdk");
		sdk.setAccessible(true);
		sdk.set(null, null);
	}

	@Before
	public void newGame() throws Exception {
		noSdk();
		AlteRioSDK.setLoginRegisterCallback(null);
		ShadowLog.clear();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		AlteRioSDK.init(game, "app1", "key1", "kochava1");
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Creates the activity that the app asked for last, as the system would. */
	static <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static WebView webView(Activity activity) {
		return (WebView) find(activity.getWindow().getDecorView(), WebView.class, null);
	}

	/** What the page does: loads a ddl:// url, which the page's WebViewClient hands to the bridge. */
	static void bridge(Activity page, String url) {
		WebView web = webView(page);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** The first view of the type (and with the text, if given) under root. */
	static View find(View root, Class<?> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String logs(String tag) {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			all.append(item.msg).append('\n');
		}
		return all.toString();
	}

	/** init, login and register through the account page, as a new player does. */
	UserInfo registered(String name) throws Exception {
		AlteRioSDK.login(player);
		bridge(started(UserSystemActivity.class), "ddl://register?UserName=" + name + "&Password=secret1");
		waitFor(() -> player.user != null);
		return player.user;
	}
}

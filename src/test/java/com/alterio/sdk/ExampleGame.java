package com.alterio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.alterio.sdk.data.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: the game's part, under Robolectric with the servers' stand-in running. Not in the
 * default test run; run it with: mvn -B test -Dtest=ExampleGame
 */
public class ExampleGame extends SdkTestCase {

	/** The game: starts the SDK when it is created and keeps the player that login hands it. */
	public static class Game extends Activity implements LoginCallback {
		UserInfo user;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AlteRioSDK.init(this, "demo_app", "demo_key", "demo_kochava");
			AlteRioSDK.login(this);
		}

		public void loginSuccess(UserInfo userInfo) {
			user = userInfo;
			System.out.println("logged in: " + userInfo.getUserName() + ", user id " + userInfo.getUserId());
		}

		public void loginFailed() {
			System.out.println("login failed");
		}

		public void logout() {
			user = null;
			System.out.println("logged out");
		}
	}

	/** The game itself starts the SDK. */
	@Override
	public void newGame() {
	}

	@Test
	public void play() throws Exception {
		final Game game = Robolectric.buildActivity(Game.class).setup().get();
		UserSystemActivity page = started(UserSystemActivity.class);
		System.out.println("account page opened: www/" + page.getIntent().getStringExtra("uri"));
		// what the page's Register button sends
		bridge(page, "ddl://register?UserName=player1&Password=secret1");
		waitFor(() -> game.user != null);
		System.out.println("banner: " + ((WelcomeView) find(game.getWindow().getDecorView(), WelcomeView.class, null)).getText());
		AlteRioSDK.pay(game.user, "1", "role1", "example");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		AlteRioPaywaySwitchActivity channels = started(AlteRioPaywaySwitchActivity.class);
		System.out.println("payment channels: " + channels.getIntent().getStringArrayListExtra("channel_key"));
		AlteRioSDK.logout();
	}
}

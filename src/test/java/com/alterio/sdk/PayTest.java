package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.gpPayUtil.IabHelper;
import com.codapayments.sdk.CodaSDK;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** AlteRioSDK.pay as a game calls it, then each channel as a player uses it. */
public class PayTest extends SdkTestCase {
	/**
	 * Static, so it survives across the per-test instances: the names run payer1, payer2 and so
	 * on.
	 */
	static int players;
	UserInfo user;

	@Before
	public void logIn() throws Exception {
		// Pre-increment, so the first test registers "payer1".
		user = registered("payer" + ++players);
	}

	/**
	 * Waits for pay's background request to start the channel list, then returns that activity.
	 */
	AlteRioPaywaySwitchActivity channels() throws Exception {
		AlteRioSDK.pay(user, "s1", "a1", "extra");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return started(AlteRioPaywaySwitchActivity.class);
	}

	<T extends Activity> T channel(int position, Class<T> type) throws Exception {
		ListView list = (ListView) find(channels().getWindow().getDecorView(), ListView.class, null);
		// Position and id are the same index, 0 to 3, in the list order checked below.
		list.performItemClick(null, position, position);
		return started(type);
	}

	/**
	 * Looks the view up by resource name, then lets pending work run.
	 */
	static void click(Activity activity, String id) throws InterruptedException {
		activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
		waitFor(() -> true);
	}

	@Test
	public void theChannelListShowsTheEnabledChannels() throws Exception {
		AlteRioPaywaySwitchActivity channels = channels();
		// The four enabled channels, in the server's order.
		assertEquals(Arrays.asList("google", "codapay", "mol", "molsms"), channels.getIntent().getStringArrayListExtra("channel_key"));
		ListView list = (ListView) find(channels.getWindow().getDecorView(), ListView.class, null);
		assertEquals(4, list.getAdapter().getCount());
		// Position i must open opens[i].
		Class<?>[] opens = {AlteRioGooglePayAcitivity.class, AlteRioCodapayActivity.class, AlteRioMolPayActivity.class,
				AlteRioMolSMSPayWebActivity.class};
		for (int i = 0; i < opens.length; i++) {
			list.performItemClick(null, i, i);
			// getNextStartedActivity consumes the intent, so each pass sees only its own click.
			assertEquals(opens[i].getName(),
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void payWithoutAServerIdToasts() throws Exception {
		// A null server id makes pay refuse before any page opens.
		AlteRioSDK.pay(user, null, "a1", "extra");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The payment page cannot open: the payment parameters are wrong.", ShadowToast.getTextOfLatestToast());
		// Nothing was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void googlePlayUnpaidShowsBillingUnavailable() throws Exception {
		click(channel(0, AlteRioGooglePayAcitivity.class), "ddl_google_pay_item_1");
		assertEquals("Google Play billing is not available on this device.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void googlePlayPaidIsCreditedAndConsumed() throws Exception {
		AlteRioGooglePayAcitivity google = channel(0, AlteRioGooglePayAcitivity.class);
		// Makes only the next purchase succeed.
		IabHelper.payNextPurchase();
		click(google, "ddl_google_pay_item_1");
		// the coin request's thread logs the tracking last
		waitFor(() -> "Google pay success".equals(ShadowToast.getTextOfLatestToast())
				&& logs("Kochava").contains("event sdk_google_pay_android {\"price\":\"0.99\",\"puid\":\"uid" + user.getUserId() + "\"}"));
		// The Facebook event carries the same 0.99 price.
		assertTrue(logs("Facebook").contains("event Android_Google_pay 0.99"));
		// consumed: buying it again is a new purchase, not "already owned"
		click(google, "ddl_google_pay_item_1");
		// A dialog opens again, rather than the purchase being refused.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void codapayTracksOnlyAPaidPayment() throws Exception {
		AlteRioCodapayActivity codapay = channel(1, AlteRioCodapayActivity.class);
		// Unpaid: no Codapay tracking event.
		click(codapay, "ddl_codaday_pay_item_2");
		assertFalse(logs("Kochava").contains("sdk_codapay_pay_android"));
		CodaSDK.payNextPayment();
		click(codapay, "ddl_codaday_pay_item_2");
		String puid = "\"puid\":\"uid" + user.getUserId() + "\"}";
		assertTrue(logs("Kochava").contains("event sdk_codapay_pay_android {\"price\":\"100.0\"," + puid));
		// A paid payment logs two events, with prices 100.0 and 2.13, both for this user.
		assertTrue(logs("Kochava").contains("event sdk_codapay_pay_android_us {\"price\":\"2.13\"," + puid));
	}

	@Test
	public void molLoadsThePaymentPageOfItsOrderAndTracksIt() throws Exception {
		click(channel(2, AlteRioMolPayActivity.class), "ddl_mol_pay_item_1");
		AlteRioMolPayWebActivity mol = started(AlteRioMolPayWebActivity.class);
		String referenceId = mol.getIntent().getStringExtra("mol_referenceid_key");
		// The reference id begins with the app prefix and ends with the pay() arguments "a1" and
		// "s1".
		assertTrue(referenceId.startsWith("demo_mol_android_") && referenceId.endsWith("_a1_s1_1"));
		WebView web = webView(mol);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("http://127.0.0.1:18765/mol/page/" + referenceId, shadowOf(web).getLastLoadedUrl());
		// The "OSTopUp" title triggers the MOL tracking event, priced 50.0.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "OSTopUp");
		assertTrue(logs("Kochava").contains("event sdk_mol_pay_android {\"price\":\"50.0\""));
	}

	@Test
	public void molRefusesAnInvalidCertificateEvenOnContinue() throws Exception {
		click(channel(2, AlteRioMolPayActivity.class), "ddl_mol_pay_item_1");
		WebView web = webView(started(AlteRioMolPayWebActivity.class));
		String[] answer = new String[1];
		// Records which of proceed or cancel the page's handling picks.
		shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
			public void proceed() {
				answer[0] = "proceed";
			}

			public void cancel() {
				answer[0] = "cancel";
			}
		}, null);
		// Even pressing the dialog's positive button must cancel the load.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> answer[0] != null);
		assertEquals("cancel", answer[0]);
	}

	@Test
	public void molSmsLoadsThePaymentPageOfItsOrder() throws Exception {
		AlteRioMolSMSPayWebActivity sms = channel(3, AlteRioMolSMSPayWebActivity.class);
		waitFor(() -> shadowOf(webView(sms)).getLastLoadedUrl() != null);
		// \d+ matches the part of the reference id that changes from run to run.
		assertTrue(shadowOf(webView(sms)).getLastLoadedUrl().matches("http://127.0.0.1:18765/mol/page/demo_mol_android_\\d+_a1_s1_1"));
	}
}

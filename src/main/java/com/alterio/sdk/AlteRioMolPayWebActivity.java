/*
 * Turns the order received in the extras into a signed form post, asks the payment server for a
 * payment page URL and shows that page in a WebView. onCreate reads the extras, loads the return
 * and server URLs from resources, configures the WebView, and then initViewData builds the
 * MD5-signed body and posts it to webHandler. loadPage runs from that message and starts
 * PostAsync, whose onPostExecute reads paymentUrl from the JSON reply and loads it. fbIsPurchasing
 * is set when that page starts loading. The chrome client watches titles, and on "OSTopUp" while
 * the flag is set it sends purchase events to the SDK tracker and Facebook App Events, then clears
 * the flag.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.gpPayUtil.PostAsync;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.UtilMD5;
import com.alterio.sdk.util.Utils;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;

/**
 * MOLPAY WEB 交易处理类
 */
public class AlteRioMolPayWebActivity extends Activity {
	private WebView molWebView;

	// 加载WebView地址成功后，直接进行加载
	private static final int MOL_WEB_RESULT = 40001;
	/**
	 * Bundle keys that carry the server URL and post body from initViewData to loadPage inside the
	 * handler message.
	 */
	private static final String MOL_WEB_URL = "mol_web_url";
	private static final String MOL_WEB_POST_DATA = "mol_web_post_data";
	private String molUrl;

	// Facebook交易统计
	private static final String FBPAY = "Android_Mol_pay";

	// 比索兑美元汇率
	private static final double PH2USRATE = 0.0213;

	private Bundle bundle = null;
	private Context mContext = null;

	private UserInfo mUserInfo = null;
	private String serverId = null;
	private String accountId = null;
	private String gameCode = null;
	private String extraDate = null;
	/**
	 * Amount in hundredths as written by the product list, for example 5000 for a listed price of
	 * 50.
	 */
	private int price = 0;
	private int gamecoin = 0;
	private String returnUrl = null;
	private String referenceId = null;
	private String description = null;
	private String customerId = null;
	private String channelId = "";
	private String version = "v1";
	private String currencyCode = "PHP";
	private String signKey = "YOUR_MOL_SIGN_KEY";

	private String molServerUrlProduction = "";
	private String molServerUrlSandbox = "";
	private String applicationCode = "YOUR_MOL_APPLICATION_CODE";
	private boolean sandbox = false;

	// Facebook交易统计
	private boolean fbIsPurchasing = false;

	/**
	 * Posting through this handler defers loadPage until after onCreate has returned and the view
	 * is set up.
	 */
	private Handler webHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 加载支付页面
			case MOL_WEB_RESULT:
				loadPage(msg.getData());
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntentParam();
		initDataForArray();
		initView();
	}

	/**
	 * 获取WebView启用时发送的初始参数
	 */
	private void getIntentParam() {
		mContext = AlteRioSDK.getInstance().getContext();
		bundle = this.getIntent().getExtras();
		mUserInfo = (UserInfo) bundle
				.getSerializable("userinfo_key");
		serverId = bundle.getString("server_id_key");
		accountId = bundle.getString("account_id_key");
		gameCode = bundle.getString("game_code_key");
		extraDate = bundle.getString("extra_date_key");
		sandbox = bundle.getBoolean("sandbox_key");
		price = bundle.getInt("mol_price_key");
		gamecoin = bundle.getInt("mol_gamecoin_key");
		referenceId = bundle.getString("mol_referenceid_key");
		description = bundle.getString("mol_name_key");
	}

	/**
	 * @func 初始化WebView储存的数据
	 */
	private void initDataForArray() {
		Utils.showLogD(AlteRioSDK.isDebug, "initDataForArray");

		returnUrl = mContext.getResources().getString(
				ResourceUtil.getStringId(mContext, "ddl_mol_pay_return_url"));
		molServerUrlProduction = mContext.getResources().getString(
				ResourceUtil.getStringId(mContext,
						"ddl_mol_pay_service_url_production"));
		molServerUrlSandbox = mContext.getResources().getString(
				ResourceUtil.getStringId(mContext,
						"ddl_mol_pay_service_url_sandbox"));
	}

	/**
	 * @func 初始化WebView
	 */
	private void initView() {
		Utils.showLogD(AlteRioSDK.isDebug, "initView");

		this.setContentView(ResourceUtil.getLayoutId(mContext,
				"ddl_mol_pay_web"));

		// UI component
		molWebView = findViewById(ResourceUtil.getId(mContext,
				"ddl_mol_pay_web_view"));

		// 清除缓存
		molWebView.clearCache(true);

		// 监听动态
		molWebView.setWebViewClient(new MolWebViewClient());

		// 根据页面标题进行交易统计
		molWebView.setWebChromeClient(molWebChromeClient);

		// 启用JS脚本，参数设置
		molWebView.getSettings().setJavaScriptEnabled(true);
		molWebView.getSettings().setDefaultTextEncodingName("gb2312");

		// 让网页不能缩放
		molWebView.getSettings().setSupportZoom(false);

		// 初始化WEBVIEW视图数据
		initViewData();
	}

	/**
	 * 在initView执行时对WebView的数据初始化
	 */
	private void initViewData() {
		// If any required value is missing, no request is sent and the WebView stays blank.
		if (null == referenceId || 0 == price || null == returnUrl
				|| null == molWebView) {
			return;
		}
		// mUserInfo must be present in the extras, since its user ID becomes the customer ID.
		customerId = mUserInfo.getUserId();

		// Raw field values are concatenated with no separators in a fixed order, ending with the
		// sign key; channelId is empty. Changing the order, or using encoded values here, changes
		// the signature.
		String signatureBase = "" + price + applicationCode + channelId
				+ currencyCode + customerId + description + referenceId
				+ returnUrl + version + signKey;

		String signature = UtilMD5.getMD5(signatureBase);

		// The amount sent is the hundredths value, for example 5000. Only returnUrl and
		// description are URI-encoded; referenceId and customerId go in unencoded.
		String postData = String
				.format("applicationCode=%s&referenceId=%s&version=%s&amount=%s&currencyCode=%s&returnUrl=%s&description=%s&customerId=%s&signature=%s",
						applicationCode, referenceId, version, price,
						currencyCode, Uri.encode(returnUrl), Uri.encode(description), customerId,
						signature);
		String mUrl = molServerUrlProduction;
		if (sandbox) {
			mUrl = molServerUrlSandbox;
		}

		// 发送请求
		Message webMsg = new Message();
		webMsg.what = MOL_WEB_RESULT;
		Bundle bundle = new Bundle();
		bundle.putString(MOL_WEB_URL, mUrl);
		bundle.putString(MOL_WEB_POST_DATA, postData);
		webMsg.setData(bundle);
		webHandler.sendMessage(webMsg);
	}

	/**
	 * 对mUrl的数据看是否有效无效刷新WebView
	 */
	private void loadPage(Bundle bundle) {

		// Returns silently on a message that has no data.
		if (bundle == null) {
			return;
		}
		String mUrl = bundle.getString(MOL_WEB_URL);
		String postData = bundle.getString(MOL_WEB_POST_DATA);

		// 获取真实地址: the answer is handled on the main thread, so the request never blocks it
		PostAsync async = new PostAsync() {
			@Override
			protected void onPostExecute(String response) {
				try {

					// A null or non-JSON reply, or one without paymentUrl, lands in the catch
					// block: the flag is cleared and nothing loads.
					JSONObject jsonObj = new JSONObject(response);
					String url = jsonObj.getString("paymentUrl");

					if (null != molWebView) {
						// Set before loading so that the title callback for the payment page can
						// trigger tracking.
						fbIsPurchasing = true;
						// 立刻加载
						molWebView.loadUrl(url);
					}

				} catch (Exception e) {
					fbIsPurchasing = false;
				}
			}
		};
		async.setUri(mUrl);
		async.setPostData(postData);
		async.execute();
	}

	class MolWebViewClient extends WebViewClient {
		// 重写点击动作,用webview载入
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Keeps every navigation inside this WebView; returning true tells the WebView the app
			// handled the URL.
			Utils.showLogD(true, "mol pay shouldOverrideUrlLoading");
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(final WebView view,
				final SslErrorHandler handler, SslError error) {
			// Message and button labels are literal strings, not resource lookups, and the handler
			// is resolved only when a button is pressed.
			Utils.showLogD(true, "mol pay onReceivedSslError");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					AlteRioMolPayWebActivity.this);
			builder.setMessage("notification_error_ssl_cert_invalid");
			builder.setPositiveButton("continue",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// an invalid certificate is never accepted
							handler.cancel();
						}
					});
			builder.setNegativeButton("cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
			final AlertDialog dialog = builder.create();
			dialog.show();

		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Utils.showLogD(true, "mol pay onPageStarted");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Utils.showLogD(true, "mol pay onPageFinished");
		}
	}

	/**
	 * Initialised with the instance, before onCreate, so it is ready when initView attaches it.
	 */
	WebChromeClient molWebChromeClient = new WebChromeClient() {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			try {
				Utils.showLogD(true, "mol load web view title:"
						+ title);

				// Exact, case-sensitive title match.
				if ("OSTopUp".equals(title)) {

					// Inside this branch, price / 100 is integer division widened to double, so
					// 5000 gives 50.0 and any remainder below 100 is dropped.
					if (fbIsPurchasing) {

						// 计算亚洲货币
						double fbPriceTrack = price / 100;

						// Kochava渠道数据监测
						if (null != AlteRioSDK.kTracker) {

							// 游戏用户Puid
							String mPuid = AlteRioSDK.getInstance()
									.getUserInfo().getUserId();

							JSONObject kochavaValue = new JSONObject();
							kochavaValue.put("price", String.valueOf(fbPriceTrack));
							// Prefixes the user ID with "uid" in both tracker events.
							kochavaValue.put("puid", "uid" + mPuid);
							AlteRioSDK.kTracker.event("sdk_mol_pay_android",
									kochavaValue.toString());
							Utils.showLogD(true,
									"kochava track mol pay price:"
											+ fbPriceTrack);

							// 计算美元
							double usPriceTrack = fbPriceTrack * PH2USRATE;

							JSONObject kochavaUsValue = new JSONObject();
							kochavaUsValue.put("price", String.valueOf(usPriceTrack));
							kochavaUsValue.put("puid", "uid" + mPuid);
							// A second event repeats the same amount scaled by PH2USRATE.
							AlteRioSDK.kTracker.event(
									"sdk_mol_pay_android_us", kochavaUsValue.toString());
							Utils.showLogD(true,
									"kochava1 track codapay pay price:"
											+ usPriceTrack);
						}

						// Facebook交易统计
						Bundle params = new Bundle();
						params.putString("fb_currency", "PHP");
						params.putString("fb_content_type", "Success");
						params.putString("fb_content_id", "MOL_Android_Payment");
						// Both Facebook events carry the same amount and parameters; only the
						// event name differs.
						AppEventsLogger fbLogger = AppEventsLogger
								.newLogger(mContext);
						fbLogger.logEvent("fb_mobile_add_payment_info",
								fbPriceTrack, params);
						// 按支付方式单独记录的事件
						fbLogger.logEvent(FBPAY, fbPriceTrack, params);
						Utils.showLogD(true,
								"facebook trace mol pay price:" + fbPriceTrack);

						// Cleared so that later loads with the same title do not log the purchase
						// again.
						fbIsPurchasing = false;
					}
				}

			} catch (Exception e) {
				// Any failure, such as missing SDK user info, is logged and the flag is cleared,
				// so tracking is not retried for this purchase.
				Utils.showLogD(true, "codapay pay tracking error:"
						+ e.getMessage());

				fbIsPurchasing = false;
			}

		}
	};
}

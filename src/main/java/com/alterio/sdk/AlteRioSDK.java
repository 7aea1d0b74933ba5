/*
 * Static facade for an Android game SDK, with all state held in one lazily created instance. init
 * stores the activity and app keys, builds the floating menu, and starts the Kochava tracker and
 * the Facebook SDK. login either signs in silently with the saved account or opens the account web
 * page in UserSystemActivity. Both successful paths end in loginSuccess, which saves the account,
 * shows the menu and welcome banner, and calls the game's callback. pay fetches a payment channel
 * list as XML on a background thread, then opens AlteRioPaywaySwitchActivity with the enabled
 * channels. The sandbox flag chooses between the sandbox and release API and channel URLs.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alterio.sdk.data.PayInfo;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.floatwindow.FloatWindowManager;
import com.alterio.sdk.util.CallBack;
import com.alterio.sdk.util.Dispatch;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.MainCallBack;
import com.alterio.sdk.util.ParseXML;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.kochava.android.tracker.Feature;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AlteRioSDK {
	public static String SANDBOX_ENVIRONMENT = "0";
	public static String RELEASE_ENVIRONMENT = "1";
	/**
	 * Kochava tracker, built in init; null until then.
	 */
	public static Feature kTracker = null;
	private Activity context;
	public static LoginRegisterCallback loginRegisterCallback;

	String appId;
	String appKey;

	/**
	 * The single instance, created by getInstance; checkInit and getFloatWindowManager test it for
	 * null.
	 */
	private static AlteRioSDK sdk;
	/**
	 * Set by setSandbox or cached from meta-data by isSandBox; once true, isSandBox returns early
	 * without reading meta-data.
	 */
	private boolean isSandbox;
	private WelcomeView welcomeView;
	
	/**
	 * login does nothing while this is false.
	 */
	private boolean isInitSuccess;
	/**
	 * Set by loginSuccess and cleared by logout; popupWelcomeView shows nothing while it is null.
	 */
	private UserInfo userInfo;
	static final String deviceType = "android";
	LoginCallback loginCallback;
	static LogoutCallback logoutCallback;
	/**
	 * Passed to Utils.showLogD to switch debug logging; setSandbox overwrites it with the sandbox
	 * flag.
	 */
	public static boolean isDebug = true;
	/**
	 * Created in init; the share and invite dialogs register their callbacks on it.
	 */
	private static CallbackManager callbackManager;
	
	/**
	 * Any static entry that calls this creates the instance, including setSandbox before init.
	 */
	static synchronized AlteRioSDK getInstance() {
		if (sdk == null) {
			sdk = new AlteRioSDK();
		}
		return sdk;
	}
	
	/**
	 * Order matters: context must be stored before initFloatWindow, because getFloatWindowManager
	 * builds the manager from sdk.context. isInitSuccess becomes true only after the menu is
	 * built.
	 */
	public static void init(Activity context, String appId, String appKey, String kochavaKey) {
		getInstance().context = context;
		getInstance().appId = appId;
		getInstance().appKey = appKey;
		getInstance().initFloatWindow(context);
		getInstance().isInitSuccess = true;
		//oldAccount 
		OldAccount.switchToNew(context);
		// 初始化Kochava
		
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("kochava_app_id", kochavaKey);
		kTracker = new Feature(context, dataMap);
		// Kochava debug output is switched on here regardless of isDebug.
		Feature.enableDebug(true);
		Feature.setErrorDebug(true);
    	// The init event is sent only after the tracker has been built from the key map.
    	kTracker.event("sdk_init", "true");
    	Log.d("Unity", "=======Kochava init ok");
    	// FB init
    	FacebookSdk.sdkInitialize(context);
    	callbackManager = CallbackManager.Factory.create();
    	Utils.showLogD(isDebug,"====FB init");
	}
	
	public static void setLoginRegisterCallback(LoginRegisterCallback mLoginRegisterCallback) {
		loginRegisterCallback = mLoginRegisterCallback;
	}
	
	/**
	 * Only tests whether the instance exists, not whether init ran, since getInstance elsewhere
	 * also creates it.
	 */
	private static boolean checkInit() {
		if (AlteRioSDK.sdk == null) {
			// no context is available before init, so no toast can be shown
			Log.d("Unity", "alterio sdk is not initialized.");
			return false;
		}
		return true;
	}
	
	/**
	 * All three saved values must be non-empty, ChangedPassword must have been saved and not be
	 * "0", and the autoLoginChecked preference must be "checked" (which is also its default). On
	 * first use the saved username is "", so this returns false and the login page opens.
	 */
	private boolean checkAutoLogin(String userName, String pw, String sign) {
		String autoLoginChecked = SharedPreferencesUtil
				.getValue(context, "autoLoginChecked", "checked");
		String changedPassword = SharedPreferencesUtil
				.getValue(context,"ChangedPassword",null);
		if (userName != null && !"".equals(userName)
				&& pw != null && !"".equals(pw)
				&& sign != null && !"".equals(sign) 
				&& changedPassword != null && !"0".equals(changedPassword) 
				&& "checked".equals(autoLoginChecked)) {
			return true;
		} 
		return false;
	}
	
	public static void login(LoginCallback callback) {
		if (!checkInit()) {
			return;
		}
		 // Stored before branching, because loginSuccess reports to this callback on both the auto
		 // and the page path.
		 sdk.loginCallback = callback;
		 if (AlteRioSDK.getInstance().isInitSuccess) {
			 // 将登陆信息组织成参数map
			 String userName = SharedPreferencesUtil.getValue(sdk.context, "username", "");
			 String mUserPass = SharedPreferencesUtil.getValue(sdk.context, "pwMD5", "");// 密碼
			 String mUserSign = SharedPreferencesUtil.getValue(sdk.context, "sign", "");
			 Map<String, String> data = new HashMap<String, String>();
			 data.put("UserName",userName);
			 data.put("Password",mUserPass);
			 data.put("Sign", mUserSign);
			 data.put("AppId", AlteRioSDK.getInstance().appId);
			 if (AlteRioSDK.getInstance().checkAutoLogin(userName,mUserPass,mUserSign)) { // 自動登陸
				 AlteRioSDK.getInstance().autoLogin(data);
			 } else {
				 AlteRioSDK.getInstance().viewLogin();
			 }
		 }
	}
	
	/**
	 * Opens the account page with the current API base. showUserCenter and showSwitchAccount open
	 * the same page, each adding one boolean extra.
	 */
	private void viewLogin() {
		Intent intent = new Intent();
        intent.setClass(sdk.context, UserSystemActivity.class);
        intent.putExtra("apiUrl", getApiUrl());
        intent.putExtra("uri", "ddlUserManager.html");
        sdk.context.startActivity(intent);
	}

	/**
	 * Whether the sandbox environment is used, either set explicitly or read
	 * from the "sandbox" meta-data of the application.
	 */
	private static boolean isSandBox() {
		// An explicit setSandbox(true) wins over the manifest meta-data.
		if (getInstance().isSandbox) {
			return true;
		}
		Context context = getInstance().context;
		ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		if (ai != null && ai.metaData != null) {
			// getBoolean yields false when the key is absent, so false is cached in that case.
			getInstance().isSandbox = ai.metaData.getBoolean("sandbox");
		}
		return getInstance().isSandbox;
	}

	/**
	 * The request runs through Dispatch.async and the UI work through dispatchMain. If the response
	 * lacks UId or has ChangedPassword "0", the login page opens instead. A JSONException, for
	 * example a missing Token, only hides the loading dialog.
	 */
	private void autoLogin(final Map<String,String> data) {
		// The endpoint is the sandbox or release base URL with "Login" appended.
		final String url = getApiUrl() + "Login";
		// Shown on the calling thread before the request starts; the main-thread callback hides it
		// first, so it is hidden on every outcome.
		LoadingDialog.show(AlteRioSDK.getInstance().context);
		Dispatch.async(new CallBack() {
			@Override
			public void run() {
				final JSONObject json = Strings.jsonWithContentsOfURL(url, data);
				dispatchMain(new MainCallBack() {
					@Override
					public void callBack() {
						// 自动登录成功时保存UserInfo并显示欢迎界面，否则打开登录界面
						LoadingDialog.hideLoading();
						try {
							// Short-circuit: when UId is missing, ChangedPassword is never read.
							if (!json.has("UId") || "0".equals(json.getString("ChangedPassword"))) {
								viewLogin();

							} else {
								// The saved MD5 password is passed on so loginSuccess stores it
								// again together with the new Sign.
								loginSuccess(data.get("UserName"), data.get("Password"), json);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * The one ending of every successful login, automatic or from the account page: saves the
	 * account, stores the user, shows the floating menu and the welcome banner, tells the game.
	 */
	void loginSuccess(String userName, String pwMD5, JSONObject json) throws JSONException {
		// Each getString throws JSONException if its key is missing. That happens before any
		// preference is written, so a partial response leaves the previously saved account
		// unchanged.
		userInfo = new UserInfo();
		userInfo.setUserName(userName);
		userInfo.setUserId(json.getString("UId"));
		userInfo.setToken(json.getString("Token"));
		userInfo.setChangedPassword(json.getString("ChangedPassword"));
		userInfo.setBindType(json.getString("BindType"));
		userInfo.setUserType(json.getString("UserType"));
		// These four values are what login reads back next time to decide on auto login.
		SharedPreferencesUtil.saveValue(context, "username", userName);
		SharedPreferencesUtil.saveValue(context, "pwMD5", pwMD5);
		SharedPreferencesUtil.saveValue(context, "sign", json.getString("Sign"));
		SharedPreferencesUtil.saveValue(context, "ChangedPassword", userInfo.getChangedPassword());
		// Creates the manager if needed and shows the menu again, including after the hide entry
		// dismissed it.
		getFloatWindowManager().show();
		getInstance().setUserInfo(userInfo);
		popupWelcomeView();
		loginCallback.loginSuccess(userInfo);
	}

	private void showUserCenter() {
		Intent intent = new Intent();
		intent.setClass(sdk.context, UserSystemActivity.class);
		intent.putExtra("apiUrl", getApiUrl());
		intent.putExtra("uri", "ddlUserManager.html");
		intent.putExtra("showUserInfo", true);
		sdk.context.startActivity(intent);
	}
	
	/**
	 * One WelcomeView is reused across logins; tapping the banner opens the switch-account page.
	 */
	void popupWelcomeView(){
		if (userInfo != null){
			if (welcomeView == null){
				welcomeView = new WelcomeView(context);
			}
			Log.d("Unity", "popupWelcomeView :" + userInfo.getUserName());
			welcomeView.setPlayerName(userInfo.getUserName());
			welcomeView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showSwitchAccount();
				}
			});
			welcomeView.startAnimation();
		}
	}
	
	private void showSwitchAccount() {
		Intent intent = new Intent();
		intent.setClass(sdk.context, UserSystemActivity.class);
		intent.putExtra("apiUrl", getApiUrl());
		intent.putExtra("uri", "ddlUserManager.html");
		intent.putExtra("isSwitchAccount", true);
		sdk.context.startActivity(intent);
	}
	
	/**
	 * 完成登录后调用此方法调起充值接口
	 * 
	 * @param userInfo
	 * @param serverId
	 * @param accountId
	 * @param extraDate
	 */
	public static void pay(final UserInfo userInfo, final String serverId,
			final String accountId, final String extraDate) {
		if (!checkInit()) {
			return;
		}
		// The channel list is fetched over the network, which Android does not allow on the main
		// thread. So the whole flow runs on a new thread, and the error toast is posted back with
		// runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// extraDate may be null. An empty bind type on the user rejects the payment just
				// like a missing parameter.
				if (sdk.context == null
						|| userInfo == null
						|| serverId == null
						|| accountId == null || userInfo.getBindType().equals("")) {
					if (sdk.context != null) sdk.context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									sdk.context,
									sdk.context.getString(ResourceUtil
											.getStringId(sdk.context,
													"ddl_open_paypage_faild")),
									Toast.LENGTH_LONG).show();
						}
					});
					Utils.showLogD(isDebug,
							"alterio pay error, the params is wrong.");
					return;
				}
				
				String gameCode = sdk.context.getResources()
						.getString(ResourceUtil.getStringId(sdk.context,
								"ddl_pay_game_code"));
				String channelUrl = null;
				
				// The sandbox flag chooses which channel list resource is fetched.
				if (!isSandBox()) {
					channelUrl = sdk.context.getResources()
						.getString(ResourceUtil.getStringId(sdk.context,
								"ddl_pay_channel_url"));
				} else {
					channelUrl = sdk.context.getResources()
							.getString(ResourceUtil.getStringId(sdk.context,
									"ddl_pay_channel_url_sandbox"));
				}
				
				Utils.showLogD(true,
						"alterio pay, channel path is :" + channelUrl);
				if (gameCode == null
						||  channelUrl == null) {
					return;
				}
				List<PayInfo> channelPayInfos = getPayChannel(channelUrl);
				// A failed or empty fetch ends the payment silently, with no toast.
				if (channelPayInfos == null || channelPayInfos.size() <= 0) {
					return;
				}
				ArrayList<String> channelString = new ArrayList<String>();
				// Only enabled channels contribute their names. For example, A enabled and B
				// disabled gives ["A"]. If none is enabled, the list is empty and the activity
				// still opens.
				for (int i = 0; i < channelPayInfos.size(); i++) {
					if (channelPayInfos.get(i).isPayChannelEnable()) {
						channelString.add(channelPayInfos.get(i)
								.getPayChannelName());
					}
				}

				Intent intent = new Intent();
				intent.setClass(sdk.context,
						AlteRioPaywaySwitchActivity.class);
				Bundle mBundle = new Bundle();
				// putSerializable requires UserInfo to be Serializable.
				mBundle.putSerializable("userinfo_key", userInfo);
				mBundle.putString("server_id_key", serverId);
				mBundle.putString("account_id_key", accountId);
				mBundle.putString("game_code_key", gameCode);
				mBundle.putString("extra_date_key", extraDate);
				// isSandBox is evaluated again here; the result is the same unless setSandbox ran
				// in between.
				mBundle.putBoolean("sandbox_key", isSandBox());
				mBundle.putStringArrayList("channel_key", channelString);
				intent.putExtras(mBundle);
				sdk.context.startActivity(intent);
				Utils.showLogD(isDebug,
						"alterio pay, show switch pay channel activity.");
			}
			
		}).start();
	}
	
	/**
	 * Returns null for a non-http(s) URL, a connection or parse failure, or a non-numeric count or
	 * flag. Otherwise it returns one PayInfo per index from 0 to paymentchannels - 1.
	 */
	private static List<PayInfo> getPayChannel(String payurl) {
		if (!URLUtil.isNetworkUrl(payurl)) {
			return null;
		}

		try {

			URL url = new URL(payurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();// 强制类型转换
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setUseCaches(false);
			// Timeouts are in milliseconds: 100 s to connect and 300 s to read.
			conn.setConnectTimeout(100000);
			conn.setReadTimeout(300000);// 读数据超时
			conn.connect();// 链接网络

			// The stream only confirms the URL answered and is closed unread. ParseXML is given
			// the URL string instead.
			InputStream is = conn.getInputStream();
			if (is == null) {
				return null;
			}
			is.close();
			conn.disconnect();
			ParseXML parser = new ParseXML();
			try {
				parser.parse(payurl);
			} catch (Exception e1) {
				 
				return null;
			}
			try {
				Properties pro = parser.getProps();// 解析出来的数据是在Properties
				int channelSize = 0;
				// A missing count leaves channelSize at 0, so an empty list is returned and pay
				// stops.
				if (pro.getProperty("paymentchannels") != null) {
					channelSize = Integer.parseInt(pro
							.getProperty("paymentchannels"));
				}
				List<PayInfo> channelPayInfos = new ArrayList<PayInfo>();
				// For example, paymentchannels=2 reads paymentchannelid0, paymentchannelname0 and
				// paymentchannelenable0, then the same keys ending in 1.
				for (int i = 0; i < channelSize; i++) {
					PayInfo item = new PayInfo();
					if (pro.getProperty("paymentchannelid" + i) != null) {
						item.setPayChannelId(pro.getProperty("paymentchannelid"
								+ i));
					}
					item.setPayChannelName(pro.getProperty("paymentchannelname"
							+ i));
					// A channel is enabled only when the value parses to exactly 1. A missing key
					// leaves the PayInfo default, and a non-numeric value throws and is caught
					// below, so null is returned.
					if (pro.getProperty("paymentchannelenable" + i) != null) {
						item.setPayChannelEnable(Integer.parseInt(pro
								.getProperty("paymentchannelenable" + i)) == 1);
					}
					channelPayInfos.add(item);
				}
				return channelPayInfos;
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Hides the menu, clears the user and notifies the login callback. The saved preferences stay
	 * in place, so the next login can still sign in automatically.
	 */
	public static void logout() {
		if (!checkInit()) {
			return;
		}
		if (sdk.floatManager != null) {
			sdk.floatManager.dismiss();
		}
		sdk.setUserInfo(null);
		if (sdk.loginCallback != null) {
			sdk.loginCallback.logout();
		}
	}
	
	/**
	 * Returns silently on an empty path or a null callback. Nothing is shown when the dialog
	 * cannot display photo content.
	 */
	public static void facebookShare(Activity context, String sharePath,FacebookCallback<Sharer.Result> facebookCallback){
		// sharePath 为本地图片路径
		if(sharePath==null||sharePath.length()<=0||facebookCallback==null){
			return;
		}
		ShareDialog fbShareDialog = new ShareDialog(context);
		// Share results reach facebookCallback through the callbackManager created in init.
		fbShareDialog.registerCallback(callbackManager, facebookCallback);
		Utils.showLogD(isDebug,"facebookeShare sharePath:"+sharePath);
		if(ShareDialog.canShow(SharePhotoContent.class)){
			Bitmap image=BitmapFactory.decodeFile(sharePath);
			SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
			SharePhotoContent fbShareContent = new SharePhotoContent.Builder().addPhoto(photo).build();
			fbShareDialog.show(fbShareContent);
			Utils.showLogD(isDebug,"facebookeShare");
		}
	}
	
	/**
	 * Any exception raised while building or showing the invite is only logged.
	 */
	public static void facebookInvite(Activity context, String appLinkUrl, String imageUrl, FacebookCallback<AppInviteDialog.Result> inviteCallback){
		// 邀请：context 为当前上下文，appLinkUrl 为邀请链接，imageUrl 为预览图，inviteCallback 为回调
		try{
			if(appLinkUrl == null || appLinkUrl.length() <= 0||imageUrl==null || imageUrl.length()<=0||inviteCallback == null) {
				return;
			}
			AppInviteDialog fbInviteDialog = new AppInviteDialog(context);
			fbInviteDialog.registerCallback(callbackManager, inviteCallback);
			if(AppInviteDialog.canShow()){
				AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).setPreviewImageUrl(imageUrl).build();
				AppInviteDialog.show(context,content);
				Utils.showLogD(true,"facebookInvite==appLink:"+appLinkUrl+"\n====imageUrl:"+imageUrl);
			}
		}catch(Exception e){
			Utils.showLogD(isDebug,"facebookInvite Exception:"+e.getMessage());//防止前端穿递参数错误，
		}	
	}

	/**
	 * Adds two menu entries in order: one that hides the menu with a toast, and one that opens the
	 * user center.
	 */
	private void initFloatWindow(Context context) {
		getFloatWindowManager()
				.addMenu(context.getString(ResourceUtil.getStringId(context, "ddl_usersys_hide")),
						ResourceUtil.getDrawableId(context, "ddl_float_gonglue"),
						new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Toast.makeText(context,context.getText(ResourceUtil.getStringId(context, "ddl_usersys_hide_toast")), Toast.LENGTH_SHORT).show();
						// floatManager already exists here, because the entry was added through
						// getFloatWindowManager.
						AlteRioSDK.sdk.floatManager.dismiss();
					}

				});
		getFloatWindowManager().addMenu(context.getString(ResourceUtil.getStringId(context, "ddl_usersys_account")),
						ResourceUtil.getDrawableId(context, "ddl_float_zh"),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showUserCenter();
							}
						});
	}

	private FloatWindowManager floatManager;
	/**
	 * Returns null before the instance exists; otherwise it builds the manager once from the
	 * stored context.
	 */
	static FloatWindowManager getFloatWindowManager() {
		if (AlteRioSDK.sdk == null) {
			return null;
		}
		if (AlteRioSDK.sdk.floatManager == null) {
			AlteRioSDK.sdk.floatManager = new FloatWindowManager(AlteRioSDK.sdk.context);
		}
		return AlteRioSDK.sdk.floatManager;
	}

	/**
	 * Only dismisses the menu; the user and the callbacks are kept.
	 */
	public static void onDestory(){
		if (sdk != null && sdk.floatManager != null){
			sdk.floatManager.dismiss();
		}
	}
	
	/**
	 * Also sets isDebug, so release mode (false) silences the showLogD calls that pass isDebug.
	 */
	public static void setSandbox(boolean sandBox) {
		getInstance().isSandbox = sandBox;
		AlteRioSDK.isDebug = sandBox;
	}

	/**
	 * In sandbox mode, every call shows a toast, for example on each login page or user center
	 * open. isSandBox is evaluated twice here.
	 */
	private static String getApiUrl() {
		if (isSandBox()) {
			Toast.makeText(
					getInstance().context,
					getInstance().context.getString(ResourceUtil
							.getStringId(sdk.context, "ddl_usersys_sandbox")),
					Toast.LENGTH_LONG).show();

			Log.d("Unity", "====is sandbox:");
		}
		String apiUrl = getInstance().context.getString(ResourceUtil.getStringId(sdk.context,
				isSandBox() ? "ddl_usersys_api_url_sandbox" : "ddl_usersys_api_url"));
		Log.d("Unity", "====api url: :" + apiUrl);
		return apiUrl;
	}
	
	UserInfo getUserInfo() {
		return userInfo;
	}
	
	void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	/**
	 * Null before init has run.
	 */
	public static CallbackManager getCallbackManager(){
		return callbackManager;
		
	}
	public Activity getContext(){
		return context;
	}
}

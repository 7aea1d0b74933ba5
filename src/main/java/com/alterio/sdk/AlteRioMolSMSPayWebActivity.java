/*
 * Runs an SMS top-up payment in a WebView. It reads user and game identifiers from the launching
 * intent, builds an MD5-signed form body, posts it to a production or sandbox service URL, and
 * loads the paymentUrl from the JSON reply into the WebView. onCreate reads the extras, then the
 * string resources, then the layout. initView queues a message so initViewData runs on a later
 * pass of the handler's message loop, and initViewData hands the URL and body back through the
 * same handler to loadPage. The WebViewClient keeps every navigation inside the WebView.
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
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.gpPayUtil.PostAsync;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.UtilMD5;
import com.alterio.sdk.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AlteRioMolSMSPayWebActivity extends Activity {
	
	/**
	 * Message codes for molsmspayHandler: the two public ones show or hide the loading dialog, and
	 * the two private ones chain initViewData and then loadPage.
	 */
	public static final int MOLPAY_MSG_SHOWLODING = 220001;
	public static final int MOLPAY_MSG_HIDELODING = 220002;
	private static final int MOL_SMS_WEB_RESULT = 50001;
	private static final int MOL_SMS_INITVIEW = 50002;
	/**
	 * Bundle keys used only to carry the URL and post body from initViewData to loadPage inside a
	 * Message.
	 */
	private static final String MOL_WEB_URL = "mol_web_url";
	private static final String MOL_WEB_POST_DATA = "mol_web_post_data";

	private Bundle bundle = null;
	private Context mContext = null;
	private UserInfo mUserInfo = null;
	private String serverId = null;
	private String accountId = null;
	private String gameCode =null;
	private String extraDate = null;
	private String returnUrl = null;
	/**
	 * description, channelId and version all go into the signature string; channelId is hashed but
	 * never sent in the body.
	 */
	private String description = "TOPUP";
	private String customerId = null;
	private String channelId = "";
	private String version = "v1";
	
	private boolean sandbox = false;
	private String serviceUrlProduction = "";
	private String serviceUrlSandbox = "";
	
	private static final String applicationCode = "YOUR_MOL_APPLICATION_CODE";
	private static final String signKey = "YOUR_MOL_SIGN_KEY";
	
	private WebView molWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntentParam();
		initDataForArray();
		initView();
	}
	
	/**
	 * Expects non-null extras holding userinfo_key, because initViewData calls
	 * mUserInfo.getUserId() without a check; a missing sandbox_key reads as false.
	 */
	private void getIntentParam(){
		mContext = AlteRioSDK.getInstance().getContext();
		bundle = getIntent().getExtras();
		mUserInfo = (UserInfo) bundle.getSerializable("userinfo_key");
		serverId = bundle.getString("server_id_key");
		accountId = bundle.getString("account_id_key");
		gameCode = bundle.getString("game_code_key");
		extraDate = bundle.getString("extra_date_key");
		sandbox = bundle.getBoolean("sandbox_key");
	}

	private void initDataForArray() {
		Utils.showLogD(AlteRioSDK.isDebug, "initDataForArray");
		// returnUrl is hashed raw in the signature and sent Uri-encoded in the body.
		returnUrl = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_mol_pay_return_url"));
		serviceUrlProduction = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_mol_pay_service_url_production"));
		serviceUrlSandbox = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_mol_pay_service_url_sandbox"));
	}
	
	private void initView(){
		Utils.showLogD(AlteRioSDK.isDebug, "initView");
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceUtil.getLayoutId(mContext, "ddl_mol_sms_pay_web"), null);
        setContentView(view);
        
        molWebView = view.findViewById(ResourceUtil.getId(mContext, "ddl_mol_sms_pay_web_view"));
        // JavaScript is enabled because the loaded payment page is driven by scripts; clearing the
        // cache first drops pages left from earlier loads.
        molWebView.clearCache(true);
        molWebView.setWebViewClient(new MolWebViewClient());
        molWebView.getSettings().setJavaScriptEnabled(true); 
        molWebView.getSettings().setDefaultTextEncodingName("gb2312"); 
        molWebView.getSettings().setSupportZoom(false);
        // Deferred through the handler, so the signing and posting run only after onCreate has
        // finished setting the content view.
        molsmspayHandler.sendEmptyMessage(MOL_SMS_INITVIEW);
	}
	
	private void initViewData(){
		// Returns quietly if the resource lookup or the view setup left these null, so no request
		// is sent.
		if (returnUrl == null || molWebView == null){
			return;
		}
		// The flag is inverted: 0 means sandbox and 1 means production, and it is the last field
		// of referenceId.
		int sandboxInt = 1;
		if(sandbox) sandboxInt = 0;
		
		// "SS" pads milliseconds to at least two digits, so 7 ms prints as "07" and 345 ms as
		// "345"; the timestamp is 16 or 17 digits long.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSS");
		Date curDate = new Date(System.currentTimeMillis());
		String curDateStr = formatter.format(curDate);
		
		//Reference ID
		String referenceId = gameCode+"_mol_android_"+curDateStr+"_"+accountId+"_"+serverId+"_"+sandboxInt;
		
		customerId = mUserInfo.getUserId();
		
		// The hash order (applicationCode, channelId, customerId, description, referenceId,
		// returnUrl, version, signKey) differs from the body's field order, so keep the two in
		// step separately when editing either.
		String originCode = applicationCode + channelId + customerId + description + referenceId + returnUrl + version + signKey;
		
		//encode->md5
		String signature = UtilMD5.getMD5(originCode);
		
		// Only returnUrl is encoded; referenceId and customerId are inserted exactly as built.
		String postData = String.format("applicationCode=%s&referenceId=%s&version=%s&returnUrl=%s&description=%s&customerId=%s&signature=%s", applicationCode, referenceId, version, Uri.encode(returnUrl), description, customerId, signature);
		String mUrl = serviceUrlProduction;
		if (sandbox){
			mUrl = serviceUrlSandbox;
		}
		// Sent through the handler instead of calling loadPage directly, so loadPage runs as its
		// own message on the handler's thread.
		Message webMsg = new Message();
		webMsg.what = MOL_SMS_WEB_RESULT;
		
		Bundle bundle = new Bundle();
		bundle.putString(MOL_WEB_URL, mUrl);
		bundle.putString(MOL_WEB_POST_DATA, postData);
		webMsg.setData(bundle);
		
		molsmspayHandler.sendMessage(webMsg);
	}
	
	/**
	 * A null bundle does nothing. If the reply is not JSON or lacks paymentUrl, the exception is
	 * caught and the WebView loads nothing.
	 */
	private void loadPage(Bundle bundle){
		if (bundle != null){
			String str_url = bundle.getString(MOL_WEB_URL);
			String str_postData = bundle.getString(MOL_WEB_POST_DATA);
			PostAsync postAsync = new PostAsync() {
				@Override
				protected void onPostExecute(String result_json) {
					try {
						JSONObject ret_json = new JSONObject(result_json);
						String toUrl = ret_json.getString("paymentUrl");
						if (molWebView != null){
							molWebView.loadUrl(toUrl);
						}
					} catch (Exception e) {

					}
				}
			};
			postAsync.setUri(str_url);
			postAsync.setPostData(str_postData);
			postAsync.execute();
		}
	}
	
	/**
	 * Created with the no-argument constructor on the activity's thread, so every case runs on
	 * that thread's looper, including the WebView and dialog calls.
	 */
	private Handler molsmspayHandler = new Handler() { 
        public void handleMessage(Message msg) { 
			switch (msg.what) {
        		case MOL_SMS_WEB_RESULT:
					loadPage(msg.getData());
        			break;
        		case MOL_SMS_INITVIEW:
        			initViewData();
        			break;
        		case MOLPAY_MSG_SHOWLODING:
        			LoadingDialog.show(AlteRioMolSMSPayWebActivity.this);
        			break;
        		case MOLPAY_MSG_HIDELODING:
        			LoadingDialog.hideLoading();
        			break;
        		default:
        			break;
        	}
        }
    };
    
    class MolWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Utils.showLogD(true, "mol pay shouldOverrideUrlLoading");
            view.loadUrl(url);
            return true;
        }
        
        /**
         * Both dialog buttons call cancel, so a page with a certificate error never finishes
         * loading, whichever button is pressed.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
        	Utils.showLogD(true, "onReceivedSslError");
        	AlertDialog.Builder builder = new AlertDialog.Builder(AlteRioMolSMSPayWebActivity.this);
	        String message = "notification_error_ssl_cert_invalid";
	
	        builder.setMessage(message);
	        builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	            handler.cancel();
	          }
	        });
	        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() { 
	          public void onClick(DialogInterface dialog, int which) {
	            handler.cancel();
	          }
	        });
	        AlertDialog dialog = builder.create();
	        dialog.show();
        }
        
        @Override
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
}

/*
 * Shows a screen of up to eight Codapay purchase buttons plus a close button, and starts a CodaSDK
 * payment for the item tapped. onCreate reads the caller's extras, then loads the item lists and
 * payment keys from the SDK context's resources, then inflates the layout; onClick relies on the
 * item list built in the second step. Starting a payment shows the loading dialog, and the
 * PaymentResultHandler callbacks hide it again through codapayHandler. On result code 0 the paid
 * total goes to kTracker, once as is and once scaled by PH2USRATE, and to two Facebook app events.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.codapayments.sdk.CodaSDK;
import com.codapayments.sdk.interfaces.PaymentResultHandler;
import com.codapayments.sdk.model.ItemInfo;
import com.codapayments.sdk.model.PayInfo;
import com.codapayments.sdk.model.PayResult;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Utils;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AlteRioCodapayActivity extends Activity implements View.OnClickListener,PaymentResultHandler{

	/**
	 * The only message code codapayHandler acts on; posting it hides the loading dialog, and any
	 * other code is ignored.
	 */
	public static final int CODAPAY_MSG_HIDELODING = 210001;

	/**
	 * Multiplier for the second tracker event, e.g. a total of 500.0 is sent as 500.0 × 0.0213 =
	 * 10.65.
	 */
	private static final double PH2USRATE = 0.0213;
	private static final String FBPAY = "Android_Codapay_pay";

	private Bundle bundle = null;
	private Context mContext = null;
	private UserInfo mUserInfo = null;
	private String serverId = null;
	private String accountId = null;
	private String gameCode = null;
	private String extraDate = null;
	private boolean sandbox = false;

	/**
	 * Parallel resource arrays: entry i of the codes, names and prices together becomes ItemInfo
	 * i.
	 */
	private String[] itemCodes = null;
	private String[] itemNames = null;
	private String[]  itemPrices = null;
	private int[] itemGamecoin = null;
	/**
	 * Stays null when any of the code, name or price arrays is empty, and onClick then ignores
	 * every tap.
	 */
	private List<ItemInfo> itemInfos = null;

	/**
	 * Payment settings read from string resources; codapay() will not start while the key or
	 * environment is null or either short key is 0.
	 */
	private String codapayApikey = null;
	private short codapayCountryKey = 0;
	private short codapayCurrencyKey = 0;
	private String codapayEnvironment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first because it sets mContext, which initDataForArray and initView use for
		// every resource lookup.
		getIntentParam();
		initDataForArray();
		initView();
	}

	@Override
	public void handleClose(PayResult result) {
		// Closing the payment screen only hides the loading dialog; nothing is tracked.
		codapayHandler.sendEmptyMessage(CODAPAY_MSG_HIDELODING);
	}

	@Override
	public void handleResult(PayResult result) {
		Utils.showLogD(true, "codapay handleResult");
		// The dialog is dismissed before the result code is checked, so it is hidden whatever the
		// outcome.
		codapayHandler.sendEmptyMessage(CODAPAY_MSG_HIDELODING);
		
		// Only code 0 is tracked; any other result just hides the dialog.
		if(result.getResultCode()==0){
			try {
		    	// The total is used unchanged for the first tracker event and for both Facebook
		    	// events.
		    	double fbPriceTrack = result.getTotalPrice();
		    	if(AlteRioSDK.kTracker!=null){
		    		Utils.showLogD(true, "codapay kTracker");
		    		// Throws if the SDK holds no user info; the catch below then skips all
		    		// remaining tracking, including Facebook.
		    		String mPuid = AlteRioSDK.getInstance().getUserInfo().getUserId();
		    		JSONObject valuePayload = new JSONObject();
			    	valuePayload.put("price", String.valueOf(fbPriceTrack));
			    	valuePayload.put("puid", "uid"+mPuid);
		    		AlteRioSDK.kTracker.event("sdk_codapay_pay_android", valuePayload.toString());
		    		Utils.showLogD(true, "kochava track codapay pay price:"+fbPriceTrack);
		    		
		    		double mUSCharge = fbPriceTrack*PH2USRATE;
		    		valuePayload = new JSONObject();
			    	valuePayload.put("price", String.valueOf(mUSCharge));
			    	valuePayload.put("puid", "uid"+mPuid);
		    		AlteRioSDK.kTracker.event("sdk_codapay_pay_android_us", valuePayload.toString());
		    		Utils.showLogD(true, "kochava1 track codapay pay price:"+mUSCharge);
		    	}
		    	
		    	Bundle parameters = new Bundle();
		    	parameters.putString("fb_currency", "PHP");
		    	parameters.putString("fb_content_type", "Success");
		    	parameters.putString("fb_content_id", "Codapay_Android_Payment");
		    	// Both Facebook events carry the same amount and parameters: the standard
		    	// added-payment-info event and the custom FBPAY event.
		    	AppEventsLogger logger = AppEventsLogger.newLogger(AlteRioSDK.getInstance().getContext());
		    	logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO,fbPriceTrack,parameters);
		    	logger.logEvent(FBPAY, fbPriceTrack, parameters);
		    	Utils.showLogD(true, "facebook trace codapay price:"+fbPriceTrack);
		    	
		    } catch (Exception e) {
		    	// Catches JSONException and any runtime failure during tracking, so such errors
		    	// are only logged and the handler returns normally.
		    	Utils.showLogD(true, "codapay :"+e.getMessage());
		    }
		}
	}
	
	/**
	 * Built at field initialisation with the no-argument constructor, so it is bound to the Looper
	 * of the thread creating the activity, normally the main thread; the payment callbacks hide
	 * the dialog by posting here rather than calling it directly.
	 */
	private Handler codapayHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case CODAPAY_MSG_HIDELODING:
					LoadingDialog.hideLoading();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Every tap, including close, is ignored when initDataForArray left the list null or
		// empty.
		if(itemInfos == null || itemInfos.size()<=0){
			return;
		}
		ItemInfo item = null;
		int id = v.getId();

		// Button n maps to list index n-1, so the item arrays must hold at least as many entries
		// as the highest button tapped, or get throws IndexOutOfBoundsException.
		if(id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_1")){
			item = itemInfos.get(0);
		}else if(id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_2")){
			item = itemInfos.get(1);
		}else if(id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_3")){
			item = itemInfos.get(2);
		}else if(id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_4")){
			item = itemInfos.get(3);
		}else if(id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_5")){
			item = itemInfos.get(4);
		}else if(id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_6")){
			item = itemInfos.get(5);
		}else if(id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_7")){
			item = itemInfos.get(6);
		}else if(id == ResourceUtil.getId(mContext, "ddl_codaday_pay_item_8")){
			item = itemInfos.get(7);
		}else if(id == ResourceUtil.getId(mContext, "ddl_pay_codapay_close")){
			item = null;
			finish();
		}
		
		// item is null for the close button and for any id that matches none of the buttons.
		if(item != null){
			codapay(item);
		}
	}
	
	private void codapay(ItemInfo itemInfo) {
		// A zero country or currency key counts as unset; returning here happens before the
		// loading dialog is shown, so no dialog is left open.
		if(itemInfo ==null||codapayApikey==null||codapayCountryKey==0||codapayCurrencyKey==0||codapayEnvironment==null){
			return;
		}
		
		LoadingDialog.show(AlteRioCodapayActivity.this);

		// sandbox true gives testmode 0, otherwise 1; this digit ends the order id.
		int testmode = 1;
		
		if(sandbox){
			testmode=0;
		}
		// build the order id
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
		// Example: gameCode g1, user u7, account a3, server s2, not sandbox gives
		// g1_cp_a_<12-digit yyMMddHHmmss time>_u7_a3_s2_1.
		long nowTime = System.currentTimeMillis();
		Date date = new Date(nowTime);
		String dateString= dateFormat.format(date);
		String orderID = gameCode+"_cp_a_"+dateString+"_"+mUserInfo.getUserId()+"_"+accountId+"_"+serverId+"_"+testmode;
		
		// CodaSDK receives this activity and its class; the outcome comes back through the
		// PaymentResultHandler methods above, which hide the dialog shown earlier.
		CodaSDK codaSDK = CodaSDK.getInstance(this, AlteRioCodapayActivity.class);
		// Each payment carries exactly one item.
		ArrayList<ItemInfo> infos = new ArrayList<ItemInfo>();
		infos.add(itemInfo);
		HashMap<String, String> profile = new HashMap<String, String>();
		profile.put("user_id", mUserInfo.getUserId());
		Utils.showLogD(true, "start pay user_id:"+mUserInfo.getUserId());
		PayInfo payInfo = new PayInfo(codapayApikey,orderID,codapayCountryKey,codapayCurrencyKey,codapayEnvironment,infos,profile);
		codaSDK.pay(payInfo);
	}
	
	private void getIntentParam(){
		// Resources are looked up through the SDK's stored context, not through this activity.
		mContext = AlteRioSDK.getInstance().getContext();
		// Extras must be present; a null bundle throws on the next line and onCreate fails.
		bundle = getIntent().getExtras();
		mUserInfo = (UserInfo)bundle.getSerializable("userinfo_key");
		serverId = bundle.getString("server_id_key");
		accountId = bundle.getString("account_id_key");
		gameCode = bundle.getString("game_code_key");
		extraDate = bundle.getString("extra_date_key");

		// A missing flag reads as false, which gives a non-sandbox order with testmode 1.
		sandbox = bundle.getBoolean("sandbox_key");
	}
	
	private void initDataForArray(){
		
		Utils.showLogD(AlteRioSDK.isDebug, "initDataForArray");
		
		itemCodes = mContext.getResources().getStringArray(ResourceUtil.getStringArray(mContext, "ddl_codapay_pay_item_code"));
		itemNames = mContext.getResources().getStringArray(ResourceUtil.getStringArray(mContext, "ddl_codapay_pay_item_name"));
		itemPrices = mContext.getResources().getStringArray(ResourceUtil.getStringArray(mContext, "ddl_codapay_pay_item_price"));
		itemGamecoin = mContext.getResources().getIntArray(ResourceUtil.getStringArray(mContext, "ddl_codapay_pay_gamecoin"));

		codapayApikey = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_codapay_apikey"));
		// Short.parseShort throws NumberFormatException for non-numeric text or values outside
		// -32768..32767, which aborts onCreate.
		codapayCountryKey = Short.parseShort(mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_codapay_philippines_countrykey")));
		codapayCurrencyKey = Short.parseShort(mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_codapay_philippines_currencykey")));
		codapayEnvironment = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_codapay_enviroment_key"));

		// Missing or empty arrays return early and leave itemInfos null.
		if(itemCodes == null || itemNames == null || itemPrices == null){
			return;
		}
		if(itemCodes.length<=0 || itemNames.length <=0 || itemPrices.length <=0){
			return;
		}
		
		itemInfos = new ArrayList<ItemInfo>();
		// The count follows itemCodes, so names and prices must be at least as long and every
		// price must parse as a double, or the loop throws; the last ItemInfo argument is always
		// 0.
		for(int i =0;i<itemCodes.length;i++){
			ItemInfo item = new ItemInfo(itemCodes[i], itemNames[i], Double.parseDouble(itemPrices[i]), (short)0);
			itemInfos.add(item);
		}
		
	}
	
	private void initView(){
		Utils.showLogD(AlteRioSDK.isDebug, "initView");
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then set as the whole content view.
        View view = inflater.inflate(ResourceUtil.getLayoutId(mContext, "ddl_codapay_pay"), null);
        setContentView(view);
		
	    // All nine views share this activity as their listener, and onClick tells them apart by
	    // id.
	    view.findViewById(ResourceUtil.getId(mContext, "ddl_codaday_pay_item_1")).setOnClickListener(this);
	    view.findViewById(ResourceUtil.getId(mContext, "ddl_codaday_pay_item_2")).setOnClickListener(this);
	    view.findViewById(ResourceUtil.getId(mContext, "ddl_codaday_pay_item_3")).setOnClickListener(this);
	    view.findViewById(ResourceUtil.getId(mContext, "ddl_codaday_pay_item_4")).setOnClickListener(this);
	    view.findViewById(ResourceUtil.getId(mContext, "ddl_codaday_pay_item_5")).setOnClickListener(this);
	    view.findViewById(ResourceUtil.getId(mContext, "ddl_codaday_pay_item_6")).setOnClickListener(this);
	    view.findViewById(ResourceUtil.getId(mContext, "ddl_codaday_pay_item_7")).setOnClickListener(this);
	    view.findViewById(ResourceUtil.getId(mContext, "ddl_codaday_pay_item_8")).setOnClickListener(this);
	    view.findViewById(ResourceUtil.getId(mContext, "ddl_pay_codapay_close")).setOnClickListener(this);
	}

}

/*
 * Shows six Google Play products, buys the chosen one through IabHelper, then reports the purchase
 * to a game server callback and consumes it when the server accepts it. onCreate reads the intent
 * extras, loads the public key and the parallel product, price and coin arrays from resources, and
 * builds the view. A main-thread Handler then sets up the helper, launches the purchase, and shows
 * or hides the loading dialog and toasts. The purchase result comes through onActivityResult into
 * mPurchaseFinishedListener, which starts a CoinRequestThread to post a signed form to
 * callBackUrl. The static mIabHelper, productID, orderID and the raw purchase data and signature
 * are shared across these steps, so pay must set orderID before the thread signs with it.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.gpPayUtil.IabHelper;
import com.alterio.sdk.gpPayUtil.IabResult;
import com.alterio.sdk.gpPayUtil.Inventory;
import com.alterio.sdk.gpPayUtil.PostAsync;
import com.alterio.sdk.gpPayUtil.Purchase;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.UtilMD5;
import com.alterio.sdk.util.Utils;
import com.facebook.appevents.AppEventsLogger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePay 支付的中间类
 * @see android.app.Activity
 */
public class AlteRioGooglePayAcitivity extends Activity implements View.OnClickListener{

	/**google play pay activity requestCode*/
	public static final int RC_REQUEST = 10001;
	/**google play pay msg code*/
	public static final int GP_MSG_INIT_IabHelp = 200001;
	/**
	 * GP_MSG_PAY launches the purchase flow, GP_MSG_PAY_RESULT carries toast text under
	 * GP_PAY_RESULT_DATA, and the two loading codes show or hide LoadingDialog.
	 */
	public static final int GP_MSG_PAY = 200002;
	public static final int GP_MSG_PAY_RESULT = 200003;
	public static final int GPPAY_MSG_SHOWLODING = 230001;
	public static final int GPPAY_MSG_HIDELODING = 230002;
	/** google play IabHelper */
	 public static IabHelper mIabHelper;
	/** GooglePlay 公钥 */
	private String base64EncodedPublicKey;
	/**
	 * Custom Facebook event name, logged with the same amount as fb_mobile_add_payment_info.
	 */
	private static final String FBPAY = "Android_Google_pay";
	private Bundle bundle = null;
	/** 上下文对象 */
	private Context mContext = null;
	/** 用户信息对象 */
	private UserInfo mUserInfo = null;
	/** 服务器ID */
	private String serverId = null;
	/**商户用户id */
	private String accountId = null;
	/** 分配的游戏code */
	private String gameCode = null;
	/** 游戏中发给服务器验证的信息 */
	private String extraDate = null;
	/** 沙盒标志 */
	private boolean sandbox = false;
	/** 商品ID */
	private String[] productIds = null;
	/** 商品 对应的 价格 */
	private String[] productPrices = null;
	/** 商品ID 对应的 游戏币*/
	private int[] productAmounts = null;

	/**
	 * Set by onClick from productPrices at the clicked item's index; pay is only queued when it is
	 * above zero, and closing resets it to 0.
	 */
	private double price = 0.0;
	/** 商品ID*/
	private String productID = null; 

	/**
	 * Built by pay just before the purchase flow starts, then read by CoinRequestThread both for
	 * the signature and for the OrderId field; it stays empty until pay has run once.
	 */
	private String orderID = "";               
     private String TAG ="Unity";        

	/** 购买后 游戏币回单URL*/
	private String callBackUrl = null;
	/**签名参数*/
	private static final String caculate = "YOUR_PAY_SIGN_KEY";
    private String payKey = "YOUR_PAY_KEY";

    /**购买凭证*/
    private String purchaseData = null;
    /**购买签名*/
    private String dataSignature = null;
	
	/**
	 * 重写Activity的onCreate方法
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must run first, because initDataForArray and showView both use the mContext set
			// here.
			getIntentParam();
			initDataForArray();
			showView();
	}

	/**
	 * 获取从上个页面传递过来的参数
	 * 
	 * */
	private void getIntentParam() {
		// Resources and the layout inflater come from the SDK singleton's context, not from this
		// activity.
		mContext = AlteRioSDK.getInstance().getContext();
		// The extras are read with no null check, so the starting intent must carry the keys
		// below.
		bundle = this.getIntent().getExtras();
		/** 获取单个用户对象 */
		mUserInfo = (UserInfo) bundle.getSerializable("userinfo_key");
		/** 获取服务器ID */
		serverId = bundle.getString("server_id_key");
		/** 获取游戏用户ID */
		accountId = bundle.getString("account_id_key");
		/** 获取游戏code */
		gameCode = bundle.getString("game_code_key");
		/** 游戏中发给服务器验证的信息 */
		extraDate = bundle.getString("extra_date_key");
		/**获取沙盒标志*/
		sandbox = bundle.getBoolean("sandbox_key");
	}

	/**
	 * 初始化数组相关数据
	 * */
	private void initDataForArray() {
		// Resources are looked up by name; productIds, productPrices and productAmounts are
		// parallel arrays, so index i gives one product's sku, price string and coin amount.
		base64EncodedPublicKey = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "google_pay_public_key"));
		productIds=mContext.getResources().getStringArray(ResourceUtil.getStringArray(mContext, "ddl_google_pay_productId"));
		productPrices=mContext.getResources().getStringArray(ResourceUtil.getStringArray(mContext, "ddl_google_pay_price"));
		productAmounts=mContext.getResources().getIntArray(ResourceUtil.getStringArray(mContext, "ddl_google_pay_gamecoin"));
	    callBackUrl=mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_callback_url"));
		// Setup is queued on the main-thread handler instead of being run inline, so it runs only
		// after onCreate returns.
		if (base64EncodedPublicKey != null) {
			gpPay_Handler.sendEmptyMessage(GP_MSG_INIT_IabHelp);
		}else if(base64EncodedPublicKey.length() <= 0){
			throw new RuntimeException("Please put your app's google play public key in ddl_strings.xml.");
		}
	}

	/**
	 * 显示商品选择界面
	 * */
	public void showView(){
		// Inflated with mContext's inflater and used as this activity's content view.
		LayoutInflater mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(ResourceUtil.getLayoutId(mContext, "ddl_google_pay"), null);
		setContentView(mView);
		/**注册OnClickListener事件*/
		mView.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_1")).setOnClickListener(this);
		mView.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_2")).setOnClickListener(this);
		mView.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_3")).setOnClickListener(this);
		mView.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_4")).setOnClickListener(this);
		mView.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_5")).setOnClickListener(this);
		mView.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_6")).setOnClickListener(this);
		mView.findViewById(ResourceUtil.getId(mContext, "ddl_pay_switch_close")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
       // The loading dialog is shown before the click is resolved; each branch below then sends
       // either GP_MSG_PAY or GPPAY_MSG_HIDELODING.
       gpPay_Handler.sendEmptyMessage(GPPAY_MSG_SHOWLODING);
       // The indexes below are fixed, so each array needs at least as many entries as the clicked
       // item's position, which is six for item 6.
       if(productIds != null && productPrices != null && productAmounts != null && productIds.length >= 0 && productPrices.length >= 0 && productAmounts.length >= 0){
		    int id= v.getId();
		    if (id == ResourceUtil.getId(mContext, "ddl_google_pay_item_1")) {
				   productID = productIds[0];
				   // Prices must be numeric strings: for example "0.99" gives price 0.99, which is
				   // above zero, so GP_MSG_PAY is sent.
				   price = Double.parseDouble(productPrices[0]);
			}else if (id == ResourceUtil.getId(mContext, "ddl_google_pay_item_2")) {
			    productID = productIds[1];
			    price = Double.parseDouble(productPrices[1]);
			}else if (id == ResourceUtil.getId(mContext, "ddl_google_pay_item_3")) {
				productID = productIds[2];
				price = Double.parseDouble(productPrices[2]);
			}else if (id == ResourceUtil.getId(mContext, "ddl_google_pay_item_4")) {
				productID = productIds[3];
				price = Double.parseDouble(productPrices[3]);
			}else if (id == ResourceUtil.getId(mContext, "ddl_google_pay_item_5")) {
				productID = productIds[4];
				price = Double.parseDouble(productPrices[4]);
			}else if (id == ResourceUtil.getId(mContext, "ddl_google_pay_item_6")) {
				productID = productIds[5];
				price = Double.parseDouble(productPrices[5]);
			}else if (id == ResourceUtil.getId(mContext, "ddl_pay_switch_close")) {
				productID = null;
				price = 0;
				/**执行关闭此页面操作*/
				this.finish();
			}
		  // The close branch sets price to 0 and productID to null, so it always ends here in the
		  // hide branch.
		  if(price > 0 && productID != null){
			  gpPay_Handler.sendEmptyMessage(GP_MSG_PAY);
		  }else{
			  gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
		  }
		}else{
			gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the billing request code is handled. The raw INAPP_PURCHASE_DATA and
		// INAPP_DATA_SIGNATURE extras are kept before IabHelper parses the result, and are later
		// sent to the server as INAPPPURCHASEDATA and INAPPDATASIGNATURE.
		if(requestCode == RC_REQUEST){
			if (mIabHelper != null) {
				Utils.showLogD(true,"get the google play pay requestCode,handle the call back.");
				purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// This call is what ends up invoking mPurchaseFinishedListener.
				mIabHelper.handleActivityResult(requestCode, resultCode, data);
			}
	    }
	}

	/**
	 *  google pay 回调 
	 * */
	@SuppressLint("NewApi")
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {  
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// On failure, a purchase that is still present gets reported to the server. Response
			// 7, which the log names item already owned, finds the owned purchase and reports it
			// so it can be consumed. Responses 3, 5, 6 and 4 show an alert with the matching
			// string resource, and any other code is only logged.
			if (result.isFailure()) {
				Utils.showLogD(true, "OnIabPurchaseFinishedListener result isFailure and response is :"+ result.getResponse());
				 if (purchase != null) {
				   Utils.showLogD(true, "OnIabPurchaseFinishedListener result isFailure and purchase is not null.");
				   CoinRequestThread coinRequestThread = new CoinRequestThread(purchase);
				   coinRequestThread.start(); 
				} else if (result.getResponse() == 7) {
					Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
					// Asks for details of the current productID alone; the callback then picks
					// that sku's purchase out of the inventory.
					mIabHelper.queryInventoryAsync(true, Arrays.asList(productID), new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result,Inventory inv) {
							Purchase purchase = inv.getPurchase(productID);
							if (purchase != null){
                               Utils.showLogD(true, "OnIabPurchaseFinishedListener finish gp flow and start the coinRequest task2"+productID);
							   CoinRequestThread cCoinRequestThread = new CoinRequestThread(purchase);
		                       cCoinRequestThread.start(); 
							}
						}
					});
				} else if (result.getResponse() == 3) {
					Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
					
					String Title = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_response_title"));
					String content =mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_response_result_billing_unavailable"));
					AlertDialog.Builder builder = new AlertDialog.Builder(AlteRioGooglePayAcitivity.this);
					builder.setTitle(Title).setMessage(content).create().show();
				} else if (result.getResponse() == 5) {
					Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
					
					String Title=mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_response_title")); 
					String content = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_response_result_developer_error"));
					AlertDialog.Builder builder = new AlertDialog.Builder(AlteRioGooglePayAcitivity.this);
					builder.setTitle(Title).setMessage(content).create().show();
				} else if (result.getResponse() == 6) {
					Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_ERROR");
					
					String Title=mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_response_title")); 
					String content = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_response_result_error"));
					AlertDialog.Builder builder = new AlertDialog.Builder(AlteRioGooglePayAcitivity.this);
					builder.setTitle(Title).setMessage(content).create().show();
				} else if (result.getResponse() == 4) {
					Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
					
					String Title=mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_response_title")); 
					String content = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_response_result_item_unavailable"));
					AlertDialog.Builder builder = new AlertDialog.Builder(AlteRioGooglePayAcitivity.this);
					builder.setTitle(Title).setMessage(content).create().show();
				}
			} else {
				// On success the purchase is always handed to a new CoinRequestThread.
				Utils.showLogD(AlteRioSDK.isDebug, "OnIabPurchaseFinishedListener finish gp flow and start the coinRequest task1");
				 
				 CoinRequestThread coinRequestThread = new CoinRequestThread(purchase);
	             coinRequestThread.start(); 
			}
		}
	    
	};

	/**
	 * 生成购买凭证
	 * @param purchase
	 * @return
	 */
	private String getPurchaseDate(Purchase purchase){
		// Fallback used when onActivityResult left no raw purchase data. It rebuilds the purchase
		// JSON by string concatenation from the Purchase getters and returns null if any getter
		// throws.
		String purchaseData = null;
		try{
    		purchaseData = "{" +
    			     "\"orderId\":\"" +purchase.getOrderId()+ "\"" +
    			     ",\"packageName\":\"" +purchase.getPackageName()+ "\"" +   
    			     ",\"productId\":\"" +purchase.getSku()+ "\"" + 
    			     ",\"purchaseTime\":" +purchase.getPurchaseTime()+ "" +
    			     ",\"purchaseState\":" +purchase.getPurchaseState()+ "" +
    			     ",\"developerPayload\":\"" +purchase.getDeveloperPayload()+ "\"" +
    			     ",\"purchaseToken\":\""+purchase.getToken() +"\""+
    			     "}";
		}catch (Exception e) {
			e.printStackTrace();
		}
		return purchaseData;	
	}
	
	/**
	 * Runs the server report off the main thread and reaches the UI only through gpPay_Handler
	 * messages. One thread is started per purchase, and fbPriceTrack carries the resolved price
	 * from the request over to the tracking step.
	 */
	class CoinRequestThread extends Thread{

		private Purchase purchase;
		private Double fbPriceTrack = 0.0;
		public CoinRequestThread(Purchase purchase){
			this.purchase = purchase;
		}
		
		@Override
		public void run() {
			// Posted through the handler, because the dialog must be shown on the main thread.
			gpPay_Handler.sendEmptyMessage(GPPAY_MSG_SHOWLODING);
		    String resultData = sendCoinRequest(purchase);
		    handleResult(resultData);
		}
		
		/**发送回调*/
	    private String sendCoinRequest(Purchase purchase){
		   Utils.showLogD(AlteRioSDK.isDebug, "CoinRequestTask doInBackground sendCoinRequest");
		   String result= "";
		   // The empty result makes handleResult skip all of its handling.
		   if(purchase == null){
			 return result;
		   }
		   String mThirdOrderId = purchase.getOrderId();
		   
		   String mUserID = mUserInfo.getUserId();
		   String mServerId = serverId;
		   String mAccountId = accountId;
		   String mProId = purchase.getSku();
		   String mExtraData = extraDate;
		   Double mPrice = 0.0;
		   // Coins and price come from the purchase's sku rather than the clicked item, so a
		   // purchase recovered from inventory gets its own amounts; an unknown sku gives 0 coins
		   // and a price of 0.0.
		   int mGameCoin = getGameCode(purchase.getSku());
		   mPrice = getPrice(purchase.getSku());
		   String mPayType = "google";
		   String mPlatform = "android";
		   String purchaseTime = String.valueOf(purchase.getPurchaseTime());
		   // PayType "android" fills the Type field and mPayType "google" fills Channel, matching
		   // the order of the format arguments below.
		   String PayType = mPlatform.toLowerCase();
		   String StoreTransaction = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);

		   // The signature is MD5 over orderID, then the store order id, user id, price, coins and
		   // caculate. A Double appends in Java form, so a price of 4.99 with 500 coins adds
		   // "4.99500", and the server must build the string the same way.
		   String signString = orderID + mThirdOrderId + mUserID + mPrice + mGameCoin + caculate;
		   String mSign = UtilMD5.getMD5(signString);
		   // This path is taken when the raw extras are missing, for example for a purchase
		   // recovered through the inventory query.
		   if(purchaseData == null || purchaseData.length()<=0){
			   purchaseData = getPurchaseDate(purchase);
			   Utils.showLogD(true, "purchaseData is null reget purchaseData");
		   }
		   if(dataSignature == null || dataSignature.length()<=0){
			   dataSignature = purchase.getSignature();
			   Utils.showLogD(true, "dataSignature is null reget dataSignature");
		   }
		   // Eighteen placeholders are filled in argument order, with PhVersion fixed to "0".
		   String requestData = "OrderId=%s&ThirdOrderId=%s&Puid=%s&ServerId=%s&AccountId=%s&Gamecoins=%s&ProductId=%s&Price=%s&Extra=%s&DataTime=%s&StoreTransaction=%s&Type=%s&Channel=%s&Gamecode=%s&Sign=%s&PhVersion=%s&INAPPPURCHASEDATA=%s&INAPPDATASIGNATURE=%s";
		   String data = String.format(requestData, orderID,mThirdOrderId,mUserID,mServerId,mAccountId,mGameCoin,mProId,mPrice,mExtraData,purchaseTime,StoreTransaction,PayType,mPayType,gameCode,mSign,"0",purchaseData,dataSignature);
		   if(callBackUrl != null){
	             PostAsync postAsync = new PostAsync();
	             postAsync.setUri(callBackUrl); 
	             postAsync.setPostData(data); 
	             try { 
	                // get() blocks this worker thread until the post returns. A thrown exception's
	                // message becomes the result, and handleResult then tries to parse it as JSON.
	                result = postAsync.execute().get(); 
	             } catch (Exception e) { 
	                result = e.getMessage();
	                Utils.showLogD(true, "CoinRequestTask onPostExecute Exception:"+result);
	             }
	             // Set only when a post was attempted, so tracking never fires without a callback
	             // URL.
	             fbPriceTrack = mPrice;
		   }else{
			   result ="";
		   }
		   return result;
	   }

	   /**处理回调后的结果*/
	   private void handleResult(String resultData){

		   // The server's integer "result" decides the outcome. 0 shows a success toast, consumes
		   // the purchase and tracks it; 4 or 6 consumes it quietly; any other code shows a
		   // failure toast. Only 0, 4 and 6 consume, so after any other code the item stays owned,
		   // and buying the same sku again takes the response 7 path.
		   if (resultData != "" && resultData.length() > 0) {
			   Utils.showLogD(true, "CoinRequestTask onPostExecute result is:"+resultData);
			   try {
				   JSONObject jsonObject = new JSONObject(resultData);
				   int code = jsonObject.getInt("result");
				   if (code == 0) {
					   String msgString="Google pay success";
					   /**发送支付成功消息*/
					   Message message = new Message();
					   message.what = GP_MSG_PAY_RESULT;
					   Bundle bundle = new Bundle();
					   bundle.putString("GP_PAY_RESULT_DATA", msgString);
					   message.setData(bundle);
					   gpPay_Handler.sendMessage(message);
					   /**消耗掉购买信息*/
				       mIabHelper.consumeSynchronize(purchase);
				       gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
				       // Tracking runs only when a nonzero price was resolved and posted.
				       if(fbPriceTrack != 0){
				    	   //facebook
							Bundle parameters = new Bundle();
							parameters.putString("fb_currency", "USD");
							parameters.putString("fb_content_type", "Success");
							parameters.putString("fb_content_id", "Google_Android_Payment");
						    AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
						    // Logs the same amount, in USD, under both the standard and the custom
						    // event name.
						    logger.logEvent("fb_mobile_add_payment_info", fbPriceTrack, parameters);
						    logger.logEvent(FBPAY, fbPriceTrack, parameters);
						    Utils.showLogD(true, "facebook trace google pay price:"+fbPriceTrack);
						    
						    //kochava
						    if(AlteRioSDK.kTracker != null){
								// The tracked user id has "uid" put in front of it.
								String mPuid = AlteRioSDK.getInstance().getUserInfo().getUserId();
								JSONObject jsonObject1 = new JSONObject();
								jsonObject1.put("price", String.valueOf(fbPriceTrack));
								jsonObject1.put("puid","uid"+mPuid);
								AlteRioSDK.kTracker.event("sdk_google_pay_android", jsonObject1.toString());
								Utils.showLogD(true, "kochava track google pay price:"+fbPriceTrack);
						    }
				       }

				   } else if (code == 4 || code == 6) {
					   	/**消耗掉购买信息*/
					    mIabHelper.consumeSynchronize(purchase);
				   	    Utils.showLogD(true, "CoinRequestTask onPostExecute orderId is exist purchase id ");
				   	    gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
				   } else if (code != 0) {
					   String msgString="Google pay failed";
					   /**发送支付消息*/
					   Message message = new Message();
					   message.what = GP_MSG_PAY_RESULT;
					   Bundle bundle = new Bundle();
					   bundle.putString("GP_PAY_RESULT_DATA", msgString);
					   message.setData(bundle);
					   gpPay_Handler.sendMessage(message);
					   gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
				   }
				 } catch (JSONException e) {
					 	e.printStackTrace();
						Utils.showLogD(true, "CoinRequestTask onPostExecute JSONException :"+e.getMessage());
						gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
				 } catch (Exception exception) {
				        Utils.showLogD(true, "CoinRequestTask onPostExecute Exception :"+exception.getMessage());
				        gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
				 }
			  }
		     } 
	  }
	@Override             
	protected void onDestroy() {
		// The helper is static, so it is disposed and cleared here; the setup listener checks for
		// null to notice this.
		super.onDestroy();
		if (mIabHelper != null){
			Utils.showLogD(AlteRioSDK.isDebug,"onDestroy mIabHelper dispose.");
			mIabHelper.dispose();
			mIabHelper = null;
		}
	}

	 @SuppressLint("HandlerLeak")    
	 private Handler gpPay_Handler = new Handler(){                    
		 @Override
		 public void handleMessage(Message msg){             
			 switch (msg.what){
                case GP_MSG_INIT_IabHelp:
                       initIapHelper();
                	break;
                case GP_MSG_PAY:
                       pay();
                	break;
                case GP_MSG_PAY_RESULT:
                	   Bundle date = msg.getData();
                	   String resultStr=(String)date.get("GP_PAY_RESULT_DATA");
                	   Toast.makeText(AlteRioGooglePayAcitivity.this, resultStr, Toast.LENGTH_LONG).show();
                	break;
                case GPPAY_MSG_SHOWLODING:
           	        LoadingDialog.show(AlteRioGooglePayAcitivity.this);
                	break;
                case GPPAY_MSG_HIDELODING:
           	        LoadingDialog.hideLoading();
                	break;
                default:
                	break;
            }                     
		}                 
	}; 

	 /**
	  * 根据基本的产品ID查询对应的游戏币的量
	  * @param productID
	  * @return int 游戏币数量
	  */
	 private int getGameCode(String productID){
		   // Linear search by sku that returns the amount at the first matching index, or 0 when
		   // the sku is missing or either array is empty. For example, ids {"a","b"} with amounts
		   // {100,500} give 500 for "b".
		   int gameCode = 0;
		   if (productIds != null && productIds.length > 0) {
			   if (productAmounts != null && productAmounts.length > 0) {
					for (int i = 0; i < productIds.length; i++) {
					     if (productID.equals(productIds[i])) {
						         gameCode = productAmounts[i];
						         break;
					     }
					}
				}
		   }
		   return gameCode;
	 }

	 /**
	  * 根据基本的产品ID查询对应价格
	  * @param productID
	  * @return Double 
	  */
	 private Double getPrice(String productID){
		   // Same search as getGameCode, but it parses the price string at the matching index and
		   // returns 0.0 when nothing matches.
		   Double price = 0.0;
		   if (productIds != null && productIds.length > 0) {
			   if (productPrices != null && productPrices.length > 0) {
					for (int i = 0; i < productIds.length; i++) {
					     if (productID.equals(productIds[i])) {
                              price = Double.parseDouble(productPrices[i]);
						      break;
					     }
					}
			   }
		   }
		   return price;
	 }
	
	/**
	 * 初始化google pay Iab Helper 
	 * */
	private void initIapHelper() {
		Utils.showLogD(AlteRioSDK.isDebug, "Creating IAB helper.");  
	    // Setup runs asynchronously, and a failure is only logged, so mIabHelper keeps this
	    // instance either way.
	    mIabHelper = new IabHelper(this, base64EncodedPublicKey);
		mIabHelper.enableDebugLogging(false);
		
		/** 执行启动过程 */
		Log.d(TAG, "Starting setup.");
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {

				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					/** IAB不起作用 */
					Utils.showLogD(AlteRioSDK.isDebug,"Setup failed.Problem setting up in-app billing: "+ result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mIabHelper == null)
					return;
				Utils.showLogD(AlteRioSDK.isDebug,"Setup successful. Querying inventory.");
			}
		  });
	  }

	public   synchronized void pay(){
		Utils.showLogD(AlteRioSDK.isDebug,"start pay method.");
		try {
		    // With no helper, this branch sets up a new one and queues another init message, but
		    // launches no purchase, so the user has to click again.
		    if (mIabHelper == null && base64EncodedPublicKey!="" && base64EncodedPublicKey.length()>0) {
			    Utils.showLogD(AlteRioSDK.isDebug,"pay error mIabHelp is null.and reInit the iabHelp.");
			    initIapHelper();
			    Message message = new Message();
			    message.what = AlteRioGooglePayAcitivity.GP_MSG_INIT_IabHelp ;
			    gpPay_Handler.sendMessage(message);   
		    }else{
			    if (extraDate != null && gameCode != null
						&& gameCode.length() > 0  && mUserInfo != null) {
				    // The server flag is 1 when sandbox is false and 0 when it is true.
				    int is_sandbox = 1;
					if (sandbox) {
						is_sandbox = 0;
					}

					// SS is the millisecond field. orderID takes the shape
					// gameCode_googlepay_android_timestamp_userId_accountId_serverId_flag.
					SimpleDateFormat aa = new SimpleDateFormat("yyyyMMddHHmmssSS");
					Date date = new Date(System.currentTimeMillis()); 
					String dateStr = aa.format(date);
					orderID = gameCode+ "_"+"googlepay"+"_"+"android"+"_"+dateStr+"_"+mUserInfo.getUserId()+"_"+accountId+"_"+serverId+"_"+is_sandbox;
				    // extraDate is passed to the purchase flow as the developer payload.
				    mIabHelper.launchPurchaseFlow(AlteRioGooglePayAcitivity.this,productID,RC_REQUEST, mPurchaseFinishedListener,extraDate);
			   }else{
				   gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
			   }
		    }
		} catch (IllegalStateException e) {
			// The helper is disposed and cleared so that the next pay call takes the setup branch,
			// and the dialog is hidden because no purchase started.
			e.printStackTrace();
			if (mIabHelper != null){
		       mIabHelper.dispose();
			   mIabHelper = null;
			}
			gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
		}catch (Exception e) {
		    e.printStackTrace();
		    if (mIabHelper != null){
		        mIabHelper.dispose();
		        mIabHelper = null;
			}
		    gpPay_Handler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
		}
	}
}

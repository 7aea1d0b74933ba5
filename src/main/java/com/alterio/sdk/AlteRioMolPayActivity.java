/*
 * Shows a list of up to eight purchasable items and, when one is tapped, builds an order and hands
 * it to AlteRioMolPayWebActivity. onCreate first reads the caller's extras. It then loads item
 * names, prices and coin amounts from resource arrays. Last, it inflates the layout and routes
 * every item button and the close button to onClick. onClick picks an array slot by view ID and
 * shows a loading dialog through molpayHandler, then either calls molPayWeb or hides the dialog
 * again. molPayWeb adds the order fields to the same extras bundle and starts the web activity.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlteRioMolPayActivity extends Activity implements View.OnClickListener {
	/**
	 * Incoming extras. molPayWeb writes the order keys into this same bundle and forwards it, so
	 * the web activity receives both the caller's parameters and the chosen item.
	 */
	private Bundle bundle = null;
	/**
	 * Comes from the SDK singleton rather than this activity and is used for every by-name
	 * resource lookup.
	 */
	private Context mContext = null;

	private UserInfo mUserInfo = null;
	private String serverId = null;
	private String accountId = null;
	private String gameCode = null;
	private String extraDate = null;
	private boolean sandbox = false;

	/**
	 * Parallel arrays indexed by slot 0 to 7, where slot i describes the button
	 * ddl_mol_pay_item_(i+1). Prices stay as text and are parsed only at click time.
	 */
	private String[] itemNames = null;
	private String[] itemPrices = null;
	private int[] itemGamecoin = null;

	private String serviceUrlProduction = "";
	private String serviceUrlSandbox = "";

	public static final int MOLPAY_MSG_SHOWLODING = 220001;
	public static final int MOLPAY_MSG_HIDELODING = 220002;
	/**
	 * Created on the thread that constructs the activity, so show and hide requests run as queued
	 * messages after the current click handling returns.
	 */
	private Handler molpayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 显示Loading块
			case MOLPAY_MSG_SHOWLODING:
				LoadingDialog.show(AlteRioMolPayActivity.this);
				break;

			// 隐藏Loading块
			case MOLPAY_MSG_HIDELODING:
				LoadingDialog.hideLoading();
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

	@Override
	public void onClick(View v) {
		// Returns before any loading dialog appears when the price array is null, or the coin
		// array is null or empty.
		if (null == itemPrices || 0 >= itemGamecoin.length) {
			return;
		}
		if (null == itemGamecoin || 0 >= itemGamecoin.length) {
			return;
		}

		// Loading is shown before the ID is resolved, so every later path must hide it. The close
		// button and unrecognised IDs reach the final else branch for that.
		molpayHandler.sendEmptyMessage(MOLPAY_MSG_SHOWLODING);

		int id = v.getId();

		String description = "";
		int price = 0;
		int gamecoin = 0;

		// Slot index is the button number minus one, so ddl_mol_pay_item_3 reads index 2. parseInt
		// throws on non-numeric price text, and a slot past the array length throws too.
		if (id == ResourceUtil.getId(mContext, "ddl_mol_pay_item_1")) {

			description = itemNames[0];
			price = Integer.parseInt(itemPrices[0]);
			gamecoin = itemGamecoin[0];

		} else if (id == ResourceUtil.getId(mContext, "ddl_mol_pay_item_2")) {
			description = itemNames[1];
			price = Integer.parseInt(itemPrices[1]);
			gamecoin = itemGamecoin[1];

		} else if (id == ResourceUtil.getId(mContext, "ddl_mol_pay_item_3")) {
			description = itemNames[2];
			price = Integer.parseInt(itemPrices[2]);
			gamecoin = itemGamecoin[2];

		} else if (id == ResourceUtil.getId(mContext, "ddl_mol_pay_item_4")) {
			description = itemNames[3];
			price = Integer.parseInt(itemPrices[3]);
			gamecoin = itemGamecoin[3];

		} else if (id == ResourceUtil.getId(mContext, "ddl_mol_pay_item_5")) {
			description = itemNames[4];
			price = Integer.parseInt(itemPrices[4]);
			gamecoin = itemGamecoin[4];

		} else if (id == ResourceUtil.getId(mContext, "ddl_mol_pay_item_6")) {
			description = itemNames[5];
			price = Integer.parseInt(itemPrices[5]);
			gamecoin = itemGamecoin[5];

		} else if (id == ResourceUtil.getId(mContext, "ddl_mol_pay_item_7")) {
			description = itemNames[6];
			price = Integer.parseInt(itemPrices[6]);
			gamecoin = itemGamecoin[6];

		} else if (id == ResourceUtil.getId(mContext, "ddl_mol_pay_item_8")) {
			description = itemNames[7];
			price = Integer.parseInt(itemPrices[7]);
			gamecoin = itemGamecoin[7];

		} else if (id == ResourceUtil.getId(mContext, "ddl_pay_mol_close")) {
			price = 0;
			gamecoin = 0;
			description = "";
			this.finish();
		}

		// A resource entry with price 0, coins 0 or an empty name is handled exactly like the
		// close button: nothing is started.
		if (null != bundle && 0 != price && 0 != gamecoin
				&& !description.equals("")) {
			molPayWeb(price, gamecoin, description);

		} else {
			// 获取参数错误，隐藏Loading块
			molpayHandler.sendEmptyMessage(MOLPAY_MSG_HIDELODING);
		}
	}

	/**
	 * Molpay Web交易处理
	 */
	private void molPayWeb(int price, int gamecoin, String description) {
		// Flag appended as the last part of the reference ID: 1 for production, 0 for sandbox.
		int server = 1;
		if (sandbox) {
			server = 0;
		}
		// Timestamp down to milliseconds. Two taps in the same millisecond for the same account
		// and server would produce identical reference IDs.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
		Date curDate = new Date(System.currentTimeMillis());
		String dateStr = dateFormat.format(curDate);
		// Example: game code "gc", account "a1", server "s1" in sandbox gives
		// "gc_mol_android_<timestamp>_a1_s1_0".
		String referenceId = gameCode + "_mol_android_" + dateStr + "_"
				+ accountId + "_" + serverId + "_" + server;

		bundle.putString("mol_name_key", description);
		// Stored in hundredths, so a resource price of "50" becomes 5000. The web activity sends
		// this value as the amount and divides by 100 for tracking.
		bundle.putInt("mol_price_key", price * 100);
		bundle.putInt("mol_gamecoin_key", gamecoin);
		bundle.putString("mol_referenceid_key", referenceId);

		// 启动Activity
		Intent intent = new Intent();
		intent.setClass(this, AlteRioMolPayWebActivity.class);
		intent.putExtras(bundle);
		// startActivity returns at once, so the hide below dismisses the dialog as the web screen
		// opens, while this list stays on the back stack.
		startActivity(intent);

		// 隐藏Loading块
		molpayHandler.sendEmptyMessage(MOLPAY_MSG_HIDELODING);
	}

	private void getIntentParam() {
		mContext = AlteRioSDK.getInstance().getContext();
		// Precondition: the launching intent carries extras. A missing string key reads as null
		// and a missing sandbox_key reads as false.
		bundle = this.getIntent().getExtras();
		mUserInfo = (UserInfo) bundle
				.getSerializable("userinfo_key");
		serverId = bundle.getString("server_id_key");
		accountId = bundle.getString("account_id_key");
		gameCode = bundle.getString("game_code_key");
		extraDate = bundle.getString("extra_date_key");
		sandbox = bundle.getBoolean("sandbox_key");
	}

	private void initDataForArray() {
		Utils.showLogD(AlteRioSDK.isDebug, "initDataForArray");
		serviceUrlProduction = mContext.getResources().getString(
				ResourceUtil.getStringId(mContext,
						"ddl_mol_pay_service_url_production"));
		serviceUrlSandbox = mContext.getResources().getString(
				ResourceUtil.getStringId(mContext,
						"ddl_mol_pay_service_url_sandbox"));

		itemNames = mContext.getResources().getStringArray(
				ResourceUtil.getStringArray(mContext, "ddl_mol_pay_item_name"));
		itemPrices = mContext.getResources().getStringArray(
				ResourceUtil
						.getStringArray(mContext, "ddl_mol_pay_item_price"));
		itemGamecoin = mContext.getResources().getIntArray(
				ResourceUtil.getStringArray(mContext, "ddl_mol_pay_gamecoin"));
	}

	private void initView() {
		Utils.showLogD(AlteRioSDK.isDebug, "initView");

		// Inflates with the SDK context so the layout is found by name in that context's
		// resources.
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(
				ResourceUtil.getLayoutId(mContext, "ddl_mol_pay"), null);
		this.setContentView(view);

		// These IDs must match the ones compared in onClick, and all listeners are this activity.
		view.findViewById(ResourceUtil.getId(mContext, "ddl_mol_pay_item_1"))
				.setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(mContext, "ddl_mol_pay_item_2"))
				.setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(mContext, "ddl_mol_pay_item_3"))
				.setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(mContext, "ddl_mol_pay_item_4"))
				.setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(mContext, "ddl_mol_pay_item_5"))
				.setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(mContext, "ddl_mol_pay_item_6"))
				.setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(mContext, "ddl_mol_pay_item_7"))
				.setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(mContext, "ddl_mol_pay_item_8"))
				.setOnClickListener(this);
		view.findViewById(ResourceUtil.getId(mContext, "ddl_pay_mol_close"))
				.setOnClickListener(this);
	}
}

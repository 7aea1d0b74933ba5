/*
 * Shows the payment channels named in the channel_key extra as a list and, on a tap, starts the
 * matching payment activity with the whole launching bundle as its extras. onCreate reads the
 * extras, builds the adapter rows in initData, then inflates the layout and wires the list in
 * initView, so the adapter must exist before initView. Row positions match the channel list one to
 * one, and the click handler relies on that.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlteRioPaywaySwitchActivity extends Activity {
	
	private Bundle bundle = null;
	private Context mContext = null;
	private ImageView close = null;
	private ListView channelList = null;
	/**
	 * Same order as items; a click position indexes both lists.
	 */
	private ArrayList<String> channels = null;
	private SimpleAdapter channelListAdapter = null;
	private List<Map<String, Object>> items = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getIntentParam();
		initData();
		initView();
	}
	
	/**
	 * Expects non-null extras; a missing channel_key leaves channels null, so the list comes out
	 * empty.
	 */
	private void getIntentParam(){
		bundle = getIntent().getExtras();
		mContext = AlteRioSDK.getInstance().getContext();
		channels = bundle.getStringArrayList("channel_key");
	}
	
	private void initData(){
		try{
			// Rows are built only when items is null or empty, which is always the case on the
			// first call in a new instance.
			if (items == null || items.size() <= 0){
				items = new ArrayList<Map<String, Object>>();
				if (channels != null){
					for (int i = 0; i < channels.size(); i++) {
						Map<String, Object> item = new HashMap<String, Object>();
						// An unrecognised name still adds a map with no TXT_IMG entry, so row
						// positions stay aligned with channels.
						if (channels.get(i).equals("google")){
							item.put("TXT_IMG", ResourceUtil.getDrawableId(mContext, "ddl_pay_txt_google"));
						}else if (channels.get(i).equals("codapay")){
							item.put("TXT_IMG", ResourceUtil.getDrawableId(mContext, "ddl_pay_txt_codapay"));
						}else if (channels.get(i).equals("mol")){
							item.put("TXT_IMG", ResourceUtil.getDrawableId(mContext, "ddl_pay_txt_mol"));
						}else if (channels.get(i).equals("molsms")){
							item.put("TXT_IMG", ResourceUtil.getDrawableId(mContext, "ddl_pay_txt_mol_sms"));
						}
						items.add(item);
					}
				}
			}
			// Binds each row's drawable id under TXT_IMG to the ddl_pay_switch_txt view of the row
			// layout.
			channelListAdapter = new SimpleAdapter(mContext, items, ResourceUtil.getLayoutId(mContext, "ddl_pay_switch_list_adapt"),new String[] {"TXT_IMG"},  new int[] { ResourceUtil.getId(mContext, "ddl_pay_switch_txt") });
		}catch (Exception e) {
			Utils.showLogD(true, "switch page is error:"+ e.getMessage());
			// finish does not stop onCreate, so initView still runs afterwards; the adapter null
			// check there covers a failure before the adapter was made.
			finish();
		}
	}
	
	private void initView(){
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceUtil.getLayoutId(mContext, "ddl_payswitch"), null);
        setContentView(view);
        close = view.findViewById(ResourceUtil.getId(mContext, "ddl_pay_switch_close"));
        channelList = view.findViewById(ResourceUtil.getId(mContext, "ddl_pay_switch_list"));
        close.setOnClickListener(new View.OnClickListener() {
       	 
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        if (channelListAdapter != null){
        	channelList.setAdapter(channelListAdapter);
        	channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override
        		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        			// Matches the tapped position against the same names initData used; an unknown
        			// name does nothing.
        			if (channels.get(position).equals("google")){
        				googlePay();
        			}else if (channels.get(position).equals("codapay")){
        				codaPay();
        			}else if (channels.get(position).equals("mol")){
        				molPay();
        			}else if (channels.get(position).equals("molsms")){
        				molSMSPay();
        			}
        		}
        	});
        }
	}
	
	private void googlePay(){
		if (bundle != null){
			// Each launcher forwards the same bundle; for example, the SMS activity reads
			// userinfo_key, server_id_key and sandbox_key from it.
			Intent mIntent = new Intent(this, AlteRioGooglePayAcitivity.class);
			mIntent.putExtras(bundle);
			startActivity(mIntent);
		}
	}
	
	private void codaPay(){
		if (bundle != null){
			Intent mIntent = new Intent(this, AlteRioCodapayActivity.class);
			mIntent.putExtras(bundle);
			startActivity(mIntent);
		}
	}
	
	private void molPay(){
		if (bundle != null){
			Intent mIntent = new Intent(this, AlteRioMolPayActivity.class);
			mIntent.putExtras(bundle);
			startActivity(mIntent);
		}
	}
	
	private void molSMSPay(){
		if (bundle != null){
			Intent mIntent = new Intent(this, AlteRioMolSMSPayWebActivity.class);
			mIntent.putExtras(bundle);
			startActivity(mIntent);
		}
	}
}

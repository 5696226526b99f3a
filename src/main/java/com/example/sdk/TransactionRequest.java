/*
 * Runs a carrier-billing purchase flow on Android, from the user's phone number to a JSON payment
 * request. The constructor stores the context, guid, secret key and parameter map, mostly in
 * static fields that every instance shares, and looks up layout and view ids by name. It then
 * builds the phone-number dialog, calls initialize, which shows that dialog only for three
 * carriers, and inflates two price lists. Tapping YES opens the price list that fits the carrier.
 * Tapping a price sets the amount, builds the reference and MD5 signature, and posts the request.
 * The server's reply is passed to InquiryRequest, ConfirmDialog or ErrorMessageDialog.
 */
package com.example.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for all twenty-one price views; its TextWatcher callbacks are empty.
 */
public class TransactionRequest implements View.OnClickListener,TextWatcher{
	/**
	 * Endpoint that postRequest sends every payment POST to.
	 */
	String url2="https://paymentv2.unipin.co.id/dcb-direct/transaction";
	private Map<String, String> map;
	/**
	 * Static fields, so each new instance replaces the context and payment values used by any
	 * earlier instance.
	 */
	public static Context context;
	/**
	 * Created on first construction only and reused by every later instance and request.
	 */
	public static RequestQueue requestQueue;
	public static String sid="";//serverid
	public static String uid="";//角色id
	public static String guid="";//unipin分配给厂商的唯一标识
	public static String channel="";//运营商代号
	public static String reference="";//游戏数据
	public static String msisdn="";//用户电话号码
	/**
	 * Set from the tapped price text in onClick; it is used both as a request field and inside the
	 * reference string.
	 */
	public static Integer amount=0;//金额
	public static String urlAck="";//回调地址
	public static String signature="";//MD5 签名
	public static String secretkey="";//unipin分配给厂商的密钥
	public static String url="https://paymentv2.unipin.co.id/dcb/transaction";
	/**
	 * Phone-number dialog; dialog1 holds the xl_list prices and dialog2 the denomination_list
	 * prices, and each is created only when showPriceDialog runs.
	 */
	private AlertDialog dialog;
	LayoutInflater layoutInflater;
	private AlertDialog dialog1;
	private AlertDialog dialog2;
	View inputPhonenumberView;
	EditText phonenumber;
	
	/**
	 * View ids resolved at runtime: intText1 to intText11 sit in denomination_list and intText12
	 * to intText21 in xl_list.
	 */
	private static int intText1;
	private static int intText2;
	private static int intText3;
	private static int intText4;
	private static int intText5;
	private static int intText6;
	private static int intText7;
	private static int intText8;
	private static int intText9;
	private static int intText10;
	private static int intText11;
	private static int intText12;
	private static int intText13;
	private static int intText14;
	private static int intText15;
	private static int intText16;
	private static int intText17;
	private static int intText18;
	private static int intText19;
	private static int intText20;
	private static int intText21;
	
	/**
	 * Layout ids for the phone dialog and the two price lists, plus the id of the phone EditText.
	 */
	private static int intInputPhonenumberView;
	private static int intPhonenumber;
	private static int intView;
	private static int intView1;
	View view;
	View view1;
	//顯示金額的物件
	TextView text1;
	TextView text2;
	TextView text3;
	TextView text4;
	TextView text5;
	TextView text6;
	TextView text7;
	TextView text8;
	TextView text9;
	TextView text10;
	TextView text11;
	TextView text12;
	TextView text13;
	TextView text14;
	TextView text15;
	TextView text16;
	TextView text17;
	TextView text18;
	TextView text19;
	TextView text20;
	TextView text21;
	
	
	private GetDeviceParams getDeviceParams;
	EditText edit_guid;
	/**
	 * initInt must run before any inflate or findViewById call, because every id stays 0 until it
	 * runs.
	 */
	public TransactionRequest(Context context, String guid, String secretkey, Map<String, String> map){
		TransactionRequest.context=context;
		TransactionRequest.guid=guid;
		TransactionRequest.secretkey=secretkey;
		this.map=map;
		// The null check keeps one queue for the whole process, not one per instance.
		if(requestQueue==null){
			requestQueue = Volley.newRequestQueue(context);
		}
		initInt();
		//取得layoutinflater
		layoutInflater = LayoutInflater.from(context);
		inputPhonenumberView = layoutInflater.inflate(intInputPhonenumberView, null);
		//取得EditText(你要数入的手机号码)
		phonenumber = inputPhonenumberView.findViewById(intPhonenumber);
		//监听phonenumber
		phonenumber.addTextChangedListener(this);
		
		
		//数入手机号码
		dialog = new AlertDialog.Builder(context)
				.setView(inputPhonenumberView)
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					// Clearing the field means a reopened dialog starts empty.
					public void onClick(DialogInterface dialog, int which) {
						//清空手机号码输入栏
						phonenumber.setText("");
						dialog.dismiss();
					}
				}).setPositiveButton("YES", new DialogInterface.OnClickListener() {   
	                //按确定按键 事件   
	                public void onClick(DialogInterface dialog, int which) {
	                	// The number is stored exactly as typed in the static msisdn, which
	                	// postRequest sends later.
	                	msisdn=phonenumber.getText().toString();
	                	Log.e("NNNN", msisdn);
	                	//清空手机号码输入栏
	                	phonenumber.setText("");
	                	dialog.dismiss();
	                	// Opens the next step only after the phone dialog is dismissed.
	                	showPriceDialog();
		            }
	            }).create();
		// initialize may show the phone dialog before initTextView runs. The price views are only
		// needed after YES is tapped, which comes later on the UI thread, so by then they exist.
		initialize();
		
		initTextView();
	}
	/**
	 * Every name must exist in the host app's resources. getIdentifier returns 0 for an unknown
	 * name, and the later view lookups then find nothing.
	 */
	private void initInt() {
		Resources res = context.getResources();
		
		intText1 = res.getIdentifier("price_5000", "id", context.getPackageName());
		intText2 = res.getIdentifier("price_10000", "id", context.getPackageName());
		intText3 = res.getIdentifier("price_15000", "id", context.getPackageName());
		intText4 = res.getIdentifier("price_20000", "id", context.getPackageName());
		intText5 = res.getIdentifier("price_25000", "id", context.getPackageName());
		intText6 = res.getIdentifier("price_45000", "id", context.getPackageName());
		intText7 = res.getIdentifier("price_50000", "id", context.getPackageName());
		intText8 = res.getIdentifier("price_75000", "id", context.getPackageName());
		intText9 = res.getIdentifier("price_100000", "id", context.getPackageName());
		intText10 = res.getIdentifier("price_300000", "id", context.getPackageName());
		intText11 = res.getIdentifier("price_500000", "id", context.getPackageName());
		
		// These names have no underscore, unlike the denomination_list names above.
		intText12 = res.getIdentifier("price2200", "id", context.getPackageName());
		intText13 = res.getIdentifier("price5500", "id", context.getPackageName());
		intText14 = res.getIdentifier("price11000", "id", context.getPackageName());
		intText15 = res.getIdentifier("price22000", "id", context.getPackageName());
		intText16 = res.getIdentifier("price33000", "id", context.getPackageName());
		intText17 = res.getIdentifier("price55000", "id", context.getPackageName());
		intText18 = res.getIdentifier("price66000", "id", context.getPackageName());
		intText19 = res.getIdentifier("price110000", "id", context.getPackageName());
		intText20 = res.getIdentifier("price165000", "id", context.getPackageName());
		intText21 = res.getIdentifier("price330000", "id", context.getPackageName());
		
		
		intInputPhonenumberView = res.getIdentifier("input_phonenumber_dialog", "layout", context.getPackageName());
		intPhonenumber = res.getIdentifier("edit_phonenumber", "id", context.getPackageName());
		intView = res.getIdentifier("denomination_list", "layout", context.getPackageName());
		intView1 = res.getIdentifier("xl_list", "layout", context.getPackageName());
	}
	/**
	 * Each list is inflated once here, and the same View is reused every time its price dialog is
	 * built.
	 */
	private void initTextView(){
		//取得denomination_list.xml的View
		view = View.inflate(context, intView, null);
		
		//选取你要选取的项目
		text1 = view.findViewById(intText1);
		text1.setOnClickListener(this);
		text2 = view.findViewById(intText2);
		text2.setOnClickListener(this);
		text3= view.findViewById(intText3);
		text3.setOnClickListener(this);
		text4= view.findViewById(intText4);
		text4.setOnClickListener(this);
		text5= view.findViewById(intText5);
		text5.setOnClickListener(this);
		text6 = view.findViewById(intText6);
		text6.setOnClickListener(this);
		text7 = view.findViewById(intText7);
		text7.setOnClickListener(this);
		text8= view.findViewById(intText8);
		text8.setOnClickListener(this);
		text9= view.findViewById(intText9);
		text9.setOnClickListener(this);
		text10 = view.findViewById(intText10);
		text10.setOnClickListener(this);
		text11= view.findViewById(intText11);
		text11.setOnClickListener(this);
		
		//View1
		//取得xl_list.xml的View1  
		view1 = View.inflate(context, intView1, null);
		//选取你要选取的项目
		text12 = view1.findViewById(intText12);
		text12.setOnClickListener(this);
		text13 = view1.findViewById(intText13);
		text13.setOnClickListener(this);
		text14= view1.findViewById(intText14);
		text14.setOnClickListener(this);
		text15= view1.findViewById(intText15);
		text15.setOnClickListener(this);
		text16= view1.findViewById(intText16);
		text16.setOnClickListener(this);
		text17 = view1.findViewById(intText17);
		text17.setOnClickListener(this);
		text18 = view1.findViewById(intText18);
		text18.setOnClickListener(this);
		text19= view1.findViewById(intText19);
		text19.setOnClickListener(this);
		text20= view1.findViewById(intText20);
		text20.setOnClickListener(this);
		text21 = view1.findViewById(intText21);
		text21.setOnClickListener(this);
		
	}
	/**
	 * Reads only the static fields. reference and signature must already have been set by
	 * initializeReference, which onClick calls just before this. The local map hides the
	 * constructor's map field.
	 */
	public void postRequest() {
		Map<String,String> map=new HashMap<String,String>();
		map.put("guid", guid);
		map.put("channel", channel);
		map.put("reference", reference);
		map.put("msisdn", msisdn);
		// All values are sent as strings, so an amount of 5000 goes out as "5000".
		map.put("amount", amount.toString());
		map.put("urlAck", urlAck);
		map.put("signature", signature);
		JSONObject jsonObject=new JSONObject(map);
		Log.e("Json", jsonObject.toString());
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url2, jsonObject,
													new Response.Listener<JSONObject> (){
													@Override
													public void onResponse(JSONObject response) {
														Log.e("GGGG", response.toString());
														try {
															// A non-negative status counts as accepted. is_sms 0
															// starts an InquiryRequest and 1 shows a
															// ConfirmDialog; any other is_sms value does
															// nothing.
															if(response.getInt("status")>=0){
																if(response.getInt("is_sms")==0){
																	new InquiryRequest(context);
																}else if(response.getInt("is_sms")==1){
																	new ConfirmDialog(context,response).show();
																}
															}else if(response.getInt("status")<0){
																Log.e("TAG","网络请求失败");
																new ErrorMessageDialog(context,response,null).show();
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
													}, new Response.ErrorListener() { 
															@Override 
															public void onErrorResponse(VolleyError error) {
																Log.e("ERROR","网络请求失败----" + error.toString());
																// Transport failures pass a null response and the
																// VolleyError instead.
																new ErrorMessageDialog(context,null,error).show();
															}
													});
		
		// 10-second timeout with zero retries, so a timed-out POST is never sent again
		// automatically.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		requestQueue.add(jsonRequest);
	}
	/**
	 * sid and uid come from the constructor map, and channel comes from the device's network
	 * operator. The channel test is exact and case-sensitive, so "Telkomsel" or a null channel
	 * gets the toast and no dialog.
	 */
	public void initialize(){
		sid=map.get("sid");
		uid=map.get("uid");
		getDeviceParams=new GetDeviceParams(context);
		channel=getDeviceParams.getProvidersName();
		// On the first run this logs the empty initial reference, because initializeReference has
		// not run yet.
		Log.e("reference", reference);
		// Fixed callback address, overwriting any earlier value of the static urlAck before each
		// flow.
		urlAck="http://game.example/gameapi/unipin_dcb_notify.php";
		if(channel!=null&&(channel.equals("TELKOMSEL")||channel.equals("INDOSAT")||channel.equals("XL"))){
			//显示对话框
			dialog.show();
		}else{
			Toast.makeText(context, "Sorry, we only charge via Telkomsel,XL and Indosat.", Toast.LENGTH_SHORT).show();
		}
		Log.e("SIGNATURE", signature.toString());
	}

	/**
	 * Joins eleven values with "-". A key missing from the map becomes the text "null". amount/20
	 * is integer division: 5000 gives 250 and 2200 gives 110.
	 */
	private void initializeReference(){
		reference=map.get("gameid")+"-"+map.get("umacid")+"-"+map.get("uid")+"-"+map.get("uname")
				+"-"+map.get("utime")+"-"+map.get("gid")+"-"+map.get("sid")+"-"+amount+"-"+
				amount/20+"-"+map.get("utype")+"-"+map.get("unit");
		// The MD5 input is guid, secret key and reference joined with no separators, so all three
		// must match what the server expects character for character.
		signature=MD5Util.getMD5Str(guid+secretkey+reference);
	}

	/**
	 * Each branch removes commas from the tapped text before parsing, so "5,000" becomes 5000. Any
	 * other non-digit character makes parseInt throw NumberFormatException.
	 */
	@Override
	public void onClick(View v) {
		// Branches one to eleven come from denomination_list and dismiss dialog2; the later ones
		// dismiss dialog1. Each dismiss targets the dialog that was actually created for that
		// list.
		if(v.getId()==intText1){
			amount=Integer.parseInt(text1.getText().toString().replace(",", ""));
			// Must come before postRequest, which sends whatever reference and signature are
			// currently stored.
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText2){
			amount=Integer.parseInt(text2.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText3){
			amount=Integer.parseInt(text3.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText4){
			amount=Integer.parseInt(text4.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText5){
			amount=Integer.parseInt(text5.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText6){
			amount=Integer.parseInt(text6.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText7){
			amount=Integer.parseInt(text7.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText8){
			amount=Integer.parseInt(text8.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText9){
			amount=Integer.parseInt(text9.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText10){
			amount=Integer.parseInt(text10.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
		}else if(v.getId()==intText11){
			amount=Integer.parseInt(text11.getText().toString().replace(",", ""));
			initializeReference();
			dialog2.dismiss();
			postRequest();
			// Logs the parsed amount, for example 500000 when the text reads "500,000".
			Log.e("ll", ""+amount);
		}else if(v.getId()==intText12){
			amount=Integer.parseInt(text12.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}else if(v.getId()==intText13){
			amount=Integer.parseInt(text13.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}else if(v.getId()==intText14){
			amount=Integer.parseInt(text14.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}else if(v.getId()==intText15){
			amount=Integer.parseInt(text15.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}else if(v.getId()==intText16){
			amount=Integer.parseInt(text16.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}else if(v.getId()==intText17){
			amount=Integer.parseInt(text17.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}else if(v.getId()==intText18){
			amount=Integer.parseInt(text18.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}else if(v.getId()==intText19){
			amount=Integer.parseInt(text19.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}else if(v.getId()==intText20){
			amount=Integer.parseInt(text20.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}else if(v.getId()==intText21){
			amount=Integer.parseInt(text21.getText().toString().replace(",", ""));
			initializeReference();
			dialog1.dismiss();
			postRequest();
		}
	}
	/**
	 * channel is non-null here, because the phone dialog is only shown for a matching carrier. XL
	 * and INDOSAT get view1 and TELKOMSEL gets view, and each call creates a new dialog around the
	 * same inflated view.
	 */
	private void showPriceDialog() {
		if(channel.equals("XL")||channel.equals("INDOSAT")){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	   		 builder.setTitle("Please select the amount");
	   		 builder.setView(view1);
             dialog1 = builder.create();
            //顯示price列表
   		 	dialog1.show();	
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	   		 builder.setTitle("Please select the amount");
	   		 builder.setView(view);
            dialog2 = builder.create();
           //顯示price列表
  		 	dialog2.show();	
		}
    } 
	/**
	 * Unused TextWatcher callback.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	/**
	 * Unused TextWatcher callback.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	/**
	 * Unused TextWatcher callback.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}
}

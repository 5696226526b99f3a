/*
 * Creating an InquiryRequest at once posts the current transaction's guid, reference and signature
 * to TransactionRequest.url and reports the answer: a toast for a status of 0 or more, otherwise
 * an error dialog with the server's message, and an error dialog with the Volley error when the
 * request itself fails. Everything is read from TransactionRequest's static fields, so those and
 * its requestQueue must already hold the values of the charge being checked.
 */
package com.example.sdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryRequest {
	//查询交易是否已付款
	public InquiryRequest(final Context context){
		Map<String,String> map=new HashMap<String,String>();
		// The reference and signature must match the charge posted earlier, or the server cannot
		// find the transaction.
		map.put("guid", TransactionRequest.guid);
		map.put("reference", TransactionRequest.reference);
		map.put("signature", TransactionRequest.signature);
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, TransactionRequest.url, new JSONObject(map),
				new Response.Listener<JSONObject> (){
					@Override
					public void onResponse(JSONObject response) {
						Log.e("INQUIRY", response.toString());
						try {
							// A reply without an integer status throws here and is only printed,
							// so no dialog or toast appears.
							if(response.getInt("status")>=0){
								Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
							}else{
								new ErrorMessageDialog(context,response,null).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("ERROR","查询失败----" + error.toString());
						new ErrorMessageDialog(context,null,error).show();
					}
				});
		// 10 s timeout and one retry; with multiplier 1.0 Volley doubles the timeout, so the
		// second try waits 20 s.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		TransactionRequest.requestQueue.add(jsonRequest);
	}
}

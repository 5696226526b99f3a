/*
 * Alert with one OK button that shows the server's message when there is a response, else the
 * Volley error's text.
 */
package com.example.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ErrorMessageDialog extends AlertDialog{
	//显示服务器返回的message, 没有返回时显示网络错误
	public ErrorMessageDialog(Context context, JSONObject response, VolleyError error){
		super(context);
		// Callers pass exactly one non-null argument; the error's toString begins with its class
		// name, such as com.android.volley.NoConnectionError.
		setMessage(response!=null?response.optString("message"):error.toString());
		setButton(BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
	}
}

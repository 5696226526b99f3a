/*
 * Shows the server's SMS-confirmation text in an alert; YES closes it and at once starts a payment
 * inquiry, while NO only closes it.
 */
package com.example.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONObject;

public class ConfirmDialog extends AlertDialog{
	//短信确认: 显示服务器的message, 按YES查询付款结果
	public ConfirmDialog(final Context context, JSONObject response){
		super(context);
		// optString gives an empty message when the key is absent, but a null response would throw
		// here.
		setMessage(response.optString("message"));
		// The null listener means NO runs no code of its own; the dialog just closes.
		setButton(BUTTON_NEGATIVE, "NO", (DialogInterface.OnClickListener) null);
		setButton(BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new InquiryRequest(context);
			}
		});
	}
}
